/*
 * Keeps one live Solution instance per name in an in-memory map and drives its lifecycle.
 * registerObjects creates the instance through the solution's own class loader and calls its
 * registerObjects. initialize runs only on an instance that is already in the map, and destroy
 * removes it. The "app" layer loader for the name must already exist when registerObjects runs.
 * For Package deployments, creating an instance copies the solution's frontend folder into the
 * client's layers/app/<name> directory, and destroying it deletes that directory.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * @ClassName 方案管理器实现
 */
public class SolutionManagerImpl implements SolutionManager {

	private static Logger log = Logger.getLogger(SolutionManagerImpl.class);
	/**
	 * Keyed by solution name. Entries are added only in registerObjects and removed only in
	 * destroy(String).
	 */
	private Map<String, Solution> solutions;

	public SolutionManagerImpl() {
		solutions = new HashMap<>();
	}
	
	@Override
	public void registerObjects(String solutionName) {
		Solution solution = solutions.get(solutionName);
		// A second registration under the same name is rejected, so a solution must be destroyed
		// before it can be registered again.
		if (solution != null)
			throw new ERPException(String.format("%s方案实例重复", solutionName));
		
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		solution = newSolutionInstance(solutionDefinition);
		// The instance is stored before its registerObjects runs. If that call throws, the entry
		// stays in the map and later registrations for the name fail as duplicates until destroy
		// removes it.
		solutions.put(solutionName, solution);
		log.info(String.format("注册%s方案扩展的托管对象", solutionName));
		solution.registerObjects();
	}

	@Override
	public void initialize(String solutionName) {
		Solution solution = solutions.get(solutionName);
		if(solution == null)
		{
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
			// The two messages tell apart a solution with no definition from one that has a
			// definition but was never registered.
			if(solutionDefinition == null)
				throw new ERPException(String.format("%s方案未加载", solutionName));
			else
				throw new ERPException(String.format("%s方案已加载，实例不存在", solutionName));
		}
		else
		{
			log.info(String.format("初始化%s方案", solutionName));
			solution.initialize();
		}
	}

	@Override
	public void destroy() {		
		if (solutions != null) {
			// The values are copied to an array first because destroy(String) removes map entries,
			// and removing while iterating a HashMap view throws ConcurrentModificationException.
			Solution[] solutionsArray = solutions.values()
                    .toArray(new Solution[solutions.size()]);
			for (Solution solution : solutionsArray) {
                // The name reported by each instance is used as the key for removal.
                destroy(solution.getSolutionName());
            }
		}
	}
	
	@Override
	public void destroy(String solutionName) {		
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		
		Solution solution = solutions.get(solutionName);
		// An unknown or already destroyed name is a no-op, so calling destroy twice is harmless.
		if(solution == null)
			return;
		// The finally block drops the map entry even when the solution's destroy throws. That
		// exception still propagates, and the frontend cleanup below is then skipped.
		try
		{
		    solution.destroy();
		}
		finally
		{
			solutions.remove(solutionName);	
		}
		
		// Source deployments never had frontend files copied, so nothing is deleted for them.
		if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package)
        {//部署模式为包模式，则清空前端资源
            File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(),
				String.format("Project/Client/DravedorERP/layers/%s/%s", "app",solutionDefinition.getSolutionName()));
            if(targetFrontendDir.exists())				
            {
                try
			    {
					// A plain file at the target path is left in place here, whereas
					// newSolutionInstance deletes it.
					if(targetFrontendDir.isDirectory())
                  	  FileUtils.deleteDirectory(targetFrontendDir);
			    }
			    catch (IOException e)
			    {
				    log.warn(String.format("删除方案【%s】前端资源目录错误",solutionDefinition.getSolutionName()),e);
			    }			
            }
        }
	}
	
	@Override
    public Solution getSolution(String solutionName) {
		return solutions.get(solutionName);
	}
	
	/**
	 * Loads the definition's solution class through the per-solution loader and instantiates it
	 * with its no-argument constructor. For Package mode it also republishes the frontend
	 * resources.
	 */
	private Solution newSolutionInstance(SolutionDefinition solutionDefinition) {
		String solutionClassFullName = solutionDefinition.getSolutionClass();
		
		// A null, empty or whitespace-only class name fails before any loading is tried.
		if(StringUtils.isBlank(solutionClassFullName))
			throw new ERPException(ERPExceptionType.ERROR,String.format("获取方案%s实现类为空", solutionDefinition.getSolutionName()));
		
		log.info(String.format("构造%s方案的实现类：%s", solutionDefinition.getSolutionName(), solutionClassFullName));
		
		Solution solution = null;
		try
		{//利用方案类加载器来创建实例
			LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionDefinition.getSolutionName());
			// The cast is unchecked, so a class that does not implement Solution fails only at the
			// assignment below, with a ClassCastException that this catch does not handle.
			Class<Solution> solutionClass = (Class<Solution>)solutionClassLoader.loadClass(solutionClassFullName);
			solution = solutionClass.newInstance();
			solution.setSolutionDefination(solutionDefinition);
		}
		catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
		{
			throw new ERPException(String.format("构建方案%s实例对象%s错误",solutionDefinition.getSolutionName(), solutionClassFullName),e);
		}
		//将前端资源复制至相应的目录
		if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package)
        {//部署模式为包模式，则将包内前端资源复制至客户端相应的目录
            // The frontend source sits under the solution directory, not the binary directory that
            // holds the jars.
            File frontendDir = new File(solutionDefinition.getSolutionDir(),"frontend");
            if(frontendDir.exists() && frontendDir.isDirectory())
            {
                  File targetFrontendDir = new File(FrameworkEnvironment.getDravedorDir(),
					String.format("Project/Client/DravedorERP/layers/%s/%s", "app", solutionDefinition.getSolutionName()));
				// The old target is removed first so that files from an earlier deployment do not
				// survive. A delete failure is only logged, and the copy is still attempted.
				if(targetFrontendDir.exists())				
                {
                    try
			        {
					    if(targetFrontendDir.isDirectory())
                    	    FileUtils.deleteDirectory(targetFrontendDir);
						else 
							Files.delete(targetFrontendDir.toPath());
						
			        }
			        catch (IOException e)
			        {
				        log.warn(String.format("删除方案【%s】前端资源目录错误",solutionDefinition.getSolutionName()),e);
			        }			
                }
                
				// The result of mkdirs is not checked. Any resulting problem surfaces as an
				// IOException from the copy.
				targetFrontendDir.mkdirs();
                try
		        {
			        // A failed copy is logged as a warning only, and the instance is still
			        // returned.
			        FileUtils.copyDirectory(frontendDir, targetFrontendDir, true);
		        }
		        catch (IOException e)
		        {
			        log.warn(String.format("部署方案【%s】前端资源错误",solutionDefinition.getSolutionName()),e);
		        }			
            }

        }
		// The returned instance has its definition set, but its registerObjects has not run yet.
		// The caller invokes that after storing it.
		return solution;
	}
}
