package dravedor.erp.framework.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

public class ApplicationEventManagerTest {

	private static class BaseEvent extends ApplicationEvent {
		BaseEvent() {
			super("test");
		}
	}

	private static class SubEvent extends BaseEvent {
	}

	private static class OtherEvent extends ApplicationEvent {
		OtherEvent() {
			super("test");
		}
	}

	private static class AsyncEvent extends BaseEvent {
		@Override
		public boolean isAsync() {
			return true;
		}
	}

	private final List<String> calls = new ArrayList<>();

	@Before
	public void register() {
		ObjectContainer.registerInstance(ApplicationEventManager.class, new ApplicationEventManagerImpl());
	}

	@Test
	public void listenersAreCalledForEventsOfTheirTypeAndItsSubtypes() {
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<BaseEvent>() {
			@Override
			public void onApplicationEvent(BaseEvent event) {
				calls.add("base:" + event.getClass().getSimpleName());
			}
		});
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SubEvent>() {
			@Override
			public void onApplicationEvent(SubEvent event) {
				calls.add("sub");
			}
		});
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<OtherEvent>() {
			@Override
			public void onApplicationEvent(OtherEvent event) {
				calls.add("other");
			}
		});
		ApplicationEventHelper.publishApplicationEvent(new SubEvent());
		ApplicationEventHelper.publishApplicationEvent(new BaseEvent());
		assertEquals(Arrays.asList("base:SubEvent", "sub", "base:BaseEvent"), calls);
	}

	@Test
	public void failureOfAnAsyncListenerIsOnlyLogged() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		org.apache.log4j.Logger.getLogger(ApplicationEventManagerImpl.class).addAppender(appender);
		try {
			ApplicationEventHelper.addApplicationListener(new ApplicationListener<AsyncEvent>() {
				@Override
				public void onApplicationEvent(AsyncEvent event) {
					calls.add(Thread.currentThread().getName());
					throw new IllegalStateException("监听失败");
				}
			});
			ApplicationEventHelper.publishApplicationEvent(new AsyncEvent());
			for (int i = 0; i < 100 && !log.toString().contains("WARN - 应用事件发布错误"); i++) {
				Thread.sleep(50);
			}
			assertTrue(log.toString().contains("WARN - 应用事件发布错误"));
			assertNotEquals(Thread.currentThread().getName(), calls.get(0));
		} finally {
			org.apache.log4j.Logger.getLogger(ApplicationEventManagerImpl.class).removeAppender(appender);
		}
	}
}
