/*
 * Listener for every UserSessionEvent that routes created and destroyed events to two overridable
 * hooks, both empty here.
 */
package dravedor.erp.framework.event;

/**
 * 用户会话事件监听器
 */
public class UserSessionEventListener implements ApplicationListener<UserSessionEvent> {
	/**
	 * Final, so subclasses override the hooks instead. Any other UserSessionEvent subtype is
	 * ignored.
	 */
	public final void onApplicationEvent(UserSessionEvent event) {
		if (event instanceof UserSessionCreatedEvent) {
			onUserSessionCreated((UserSessionCreatedEvent) event);
		} else if (event instanceof UserSessionDestroyedEvent) {
			onUserSessionDestroyed((UserSessionDestroyedEvent) event);
		}
	}

	protected void onUserSessionCreated(final UserSessionCreatedEvent e) {
	}

	protected void onUserSessionDestroyed(final UserSessionDestroyedEvent e) {
	}
}
