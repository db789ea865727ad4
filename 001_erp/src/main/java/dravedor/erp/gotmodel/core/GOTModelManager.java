package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionEntityCombinerImpl;
import dravedor.erp.gotmodel.gotnode.FormItemRegistryImpl;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.MenuRegistryImpl;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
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
		GOTManagerImpl gotManager = new GOTManagerImpl();
		ObjectContainer.registerInstance(GOTManager.class, gotManager);
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, gotManager);
		ObjectContainer.registerInstance(SolutionEntityCombiner.class, new SolutionEntityCombinerImpl());
		ObjectContainer.registerInstance(AttachmentService.class, new AttachmentServiceImpl());
		ObjectContainer.registerInstance(JobService.class, new JobServiceImpl());
		ObjectContainer.registerInstance(FormItemRegistry.class, new FormItemRegistryImpl());
		ObjectContainer.registerInstance(MenuRegistry.class, new MenuRegistryImpl());
	}

	/**
	 * 加载各层及各方案的GOT实体
	 */
	public static void init() {
		((GOTManagerImpl) ObjectContainer.getInstance(GOTManager.class)).loadModel();
	}

	public static void destroyModel() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		if (gotManager != null) {
			((GOTManagerImpl) gotManager).clear();
		}
	}
}
