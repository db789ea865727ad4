package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.services.AttachmentService;
import dravedor.erp.gotmodel.services.AttachmentServiceImpl;
import dravedor.erp.gotmodel.services.JobService;
import dravedor.erp.gotmodel.services.JobServiceImpl;

/**
 * GOT模型的注册、初始化与销毁
 */
public final class GOTModelManager {

	private GOTModelManager() {
	}

	public static void registerObjects() {
		ObjectContainer.registerInstance(AttachmentService.class, new AttachmentServiceImpl());
		ObjectContainer.registerInstance(JobService.class, new JobServiceImpl());
	}

	public static void init() {
		throw new UnsupportedOperationException("尚未实现");
	}

	public static void destroyModel() {
		// 模型尚未加载时无需销毁
	}
}
