/*
 * Keeps the in-memory registry of resolved solutions, with lookups and changes synchronized on
 * this instance. resolveSolutions rebuilds the whole list from the solutions root through the
 * SolutionResolver, but only after haveSolutions finds at least one valid solution file or
 * directory there. resolveSolution adds one more solution and refuses a name already registered.
 * Name lookups scan the list in order and act on the first match.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class SolutionDefinitionManagerImpl implements SolutionDefinitionManager {

	private static Logger log = Logger.getLogger(SolutionDefinitionManagerImpl.class);

	/**
	 * Replaced wholesale by resolveSolutions, which drops any solution added earlier through
	 * resolveSolution.
	 */
	private List<SolutionDefinition> solutions = new ArrayList<>();
	
	@Override
	public synchronized List<SolutionDefinition> getSolutions() {
		// Returns a read-only snapshot; later additions or removals are not reflected in it.
		return Collections.unmodifiableList(new ArrayList<>(this.solutions));
	}
	
	@Override
	public synchronized List<SolutionDefinition> getSolutions(SolutionDeploymentMode mode) {
		// Filters the snapshot by exact mode; the result is a new mutable list, empty when nothing
		// matches.
		List<SolutionDefinition> allSolutions = getSolutions();
		List<SolutionDefinition> solutionsForDeploymentMode = new ArrayList<>();
		
		for (SolutionDefinition solution : allSolutions) {
			if (solution.getDeploymentMode() == mode) {
				solutionsForDeploymentMode.add(solution);
			}
		}
		
		return solutionsForDeploymentMode;
	}

	@Override
	public synchronized SolutionDefinition resolveSolution(File solutionPath){
		try {
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionResolver.class)
					.resolveSolution(solutionPath);
	
			// The check runs after resolving, so a clashing package is fully parsed and then
			// rejected with the registry unchanged.
			if (this.solutionExists(solutionDefinition.getSolutionName())) {
				throw new ERPException(String.format("方案：%s在系统中已经存在，终止操作！", solutionDefinition.getSolutionName()));
			}
			
			this.solutions.add(solutionDefinition);
			return solutionDefinition;
		} catch (IOException e) {
			throw new ERPException(String.format("解析方案包异常：%s", solutionPath.getAbsolutePath()), e);
		}
	}

	@Override
	public synchronized SolutionDefinition removeSolution(String solutionName) {
		// Removes only the first solution with that name and returns it, or null when none
		// matches.
		for (ListIterator<SolutionDefinition> iterator = solutions.listIterator(); iterator.hasNext();) {
			SolutionDefinition solutionDefinition = iterator.next();
			if (solutionDefinition.getSolutionName().equals(solutionName)) {
				iterator.remove();
				return solutionDefinition;
			}
		}
		
		return null;
	}

	@Override
	public synchronized boolean solutionExists(String solutionName) {
		for (SolutionDefinition solution : this.solutions) {
			if (solution.getSolutionName().equals(solutionName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized SolutionDefinition getSolution(String solutionName) {
		for (SolutionDefinition solution : this.solutions) {
			if (solution.getSolutionName().equals(solutionName)) {
				return solution;
			}
		}
		return null;
	}

	/**
	 * Not synchronized because it reads only the file system: it counts root entries the resolver
	 * accepts as a solution file or directory and logs a warning for each rejected one.
	 */
	@Override
	public boolean haveSolutions() {
		File solutionRootDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
		
		if (solutionRootDir.exists()) {
			File[] solutions = solutionRootDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isFile()) {
						boolean isSolutionFile = ObjectContainer.getInstance(SolutionResolver.class).isSolutionFile(file);
						if (!isSolutionFile) {
							log.warn(String.format("方案根目录%s下存在无效的方案文件%s", solutionRootDir.getAbsolutePath(), file.getName()));
						}
						return isSolutionFile;
					} else if (file.isDirectory()) {
						boolean isSolutionDir = ObjectContainer.getInstance(SolutionResolver.class).isSolutionDir(file);
						if (!isSolutionDir) {
							log.warn(String.format("方案根目录%s下存在无效的方案目录%s", solutionRootDir.getAbsolutePath(), file.getName()));
						}						
						return isSolutionDir;
					}
					return false;
				}
			});
			
			// listFiles returns null when the directory cannot be read, which counts as having no
			// solutions.
			return (solutions != null && solutions.length > 0);
		}
		
		return false;
	}

	@Override
	public synchronized void resolveSolutions(){
		try {
			String solutionsRootPath = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot()
					.getAbsolutePath();
			log.info("解析方案集合");
	
			// With no valid entries the registry is reset to empty rather than kept as it was.
			if (this.haveSolutions()) {
				SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
				this.solutions = solutionResolver.resolveSolutions(solutionsRootPath);
				log.info(String.format("共解析到%s个方案", this.solutions.size()));
			} else {
				log.info("尝试解析方案，但系统中并不包含任何方案");
				this.solutions = new ArrayList<>();
			}
		} catch (IOException e) {
			throw new ERPException("解析方案时出现错误！", e);
		}
	}
}
