/*
 * Builds a fresh per-solution class loader under the shared "app" layer loader and fills it with
 * the solution's code. It first adds every .jar directly inside the lib folder of the solution's
 * binary directory. It then adds either the compiled classes directory (Source deployment) or
 * <name>.jar in the binary directory (Package deployment). The public method creates and registers
 * the loader, and the two private helpers look it up again by solution name, so they depend on
 * that registration having happened first. URL conversion failures are rethrown as ERPException.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;

/**
 * @ClassName 方案库加载器实现
 */
public class SolutionLibraryLoaderImpl implements SolutionLibraryLoader {
 
    private static Logger log = Logger.getLogger(SolutionLibraryLoaderImpl.class);

    @Override
    public void loadSolutionJARs(String solutionName)
    {
        log.info(String.format("加载%s方案Jar包和依赖文件",solutionName));

        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);

        // The "app" layer loader is the parent that holds one child loader per solution name.
        LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
        LayerAppClassLoader solutionClassLoader = solutionLayerClassLoader.getAppClassLoader(solutionName);
        // Any loader already registered under this name is removed before a new one is built, so a
        // repeated load replaces the loader instead of stacking a second one.
        if (solutionClassLoader != null) {
            log.warn(String.format("方案层%s方案类加载器重复，已移除", solutionName));
            solutionLayerClassLoader.removeAppClassLoader(solutionName);
        }
        // The definition's solution name becomes the key that both helpers later use to find this
        // loader again.
        solutionClassLoader = new LayerAppClassLoader(solutionLayerClassLoader, solutionDefinition.getSolutionName());
        solutionLayerClassLoader.addAppClassLoader(solutionClassLoader);
        // The thread context loader is set to the layer loader, not to the per-solution child just
        // created.
        Thread.currentThread().setContextClassLoader(solutionLayerClassLoader);
        
        // 加载方案依赖的JAR包
        addSolutionDependencyJars(solutionName);
		
		 //加载方案本身的Jar包
		addSolutionJar(solutionName);
    }

    /**
     * 加载现有的方案依赖的JAR包
     */
    private void addSolutionDependencyJars(final String solutionName) {
        try {
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionName);
            
            // 加载方案依赖包
            log.debug(String.format("加载%s方案的依赖的Jar包", solutionName));

            // listFiles returns null when lib is missing or is not a directory. The filter keeps
            // only regular files whose names end in lowercase ".jar", so "A.JAR" and anything in
            // subdirectories are not added.
            File[] jarFiles = new File(solutionDefinition.getSolutionBinaryDir(), "lib").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile() && file.getName().endsWith(".jar")) {
                        return true;
                    }
                    return false;
                }
            });
            // add each jar of the lib dir to the solution class loader
            if (jarFiles != null) {
                // Jars are added in whatever order listFiles returns, and the File API does not
                // define that order.
                for (File jar : jarFiles)
                    solutionClassLoader.addRepository(jar.toURI().toURL().toString());
            }
            // With no lib directory jarFiles is null and the logged count is 0; with three
            // matching jars it is 3.
            log.info(String.format("%s方案共加载了%s个依赖的Jar包", solutionName,(jarFiles == null?0:jarFiles.length)));
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案依赖的JAR包失败！",solutionName), e);
        }
    }
	
	 /**
     * 加载方案本身的JAR包或字节码目录
     */
    private void addSolutionJar(String solutionName) {
        try{
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionName);
			
            //加载方案本身
            if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source)
			{//如果是源码形式部署,即字节码路径来加载
			    File classesDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClassesDir(solutionName);
				// A missing classes path, or a plain file at that path, aborts the load with an
				// ERPException.
				if (!classesDir.exists() || !classesDir.isDirectory())
					throw new ERPException(ERPExceptionType.ERROR,String.format("方案%s为源码形式部署，不存在编译输出目录layerclasses",solutionName));
                log.debug(String.format("加载%s方案的字节码%s",solutionName,classesDir.getAbsolutePath()));
                solutionClassLoader.addRepository(classesDir.toURI().toURL().toString());
			}
			else if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package)
			{//如果是压缩包形式部署,即jar文件加载
                // For a solution named "sales" this is "sales.jar" in the binary directory.
                // Whether the file exists is not checked here.
                String solutionJar = solutionName + ".jar";
                log.debug(String.format("加载%s方案的Jar包%s", solutionName,solutionJar));
                File solutionJarFile = new File(solutionDefinition.getSolutionBinaryDir(), solutionJar);
                solutionClassLoader.addRepository(solutionJarFile.toURI().toURL().toString());
			}
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案的JAR包失败！",solutionName), e);
        }
    }
}
