package dravedor.erp.gotmodel.gotnode.dynamic.form;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 动态FormItem的Id生成器
 */
public abstract class FormItemIdGenerator {

	/** 默认生成器：进程内递增序号，以DFI为前缀 */
	private static final FormItemIdGenerator DEFAULT = new FormItemIdGenerator() {

		private final AtomicLong sequence = new AtomicLong();

		@Override
		public String nextFormItemId(String formId) {
			return "DFI" + sequence.incrementAndGet();
		}
	};

	public static FormItemIdGenerator getDefault() {
		return DEFAULT;
	}

	public abstract String nextFormItemId(String formId);
}
