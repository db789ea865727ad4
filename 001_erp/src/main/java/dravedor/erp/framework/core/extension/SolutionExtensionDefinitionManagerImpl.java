package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * 方案扩展定义管理：扩展的根目录为 &lt;home&gt;/Project/Extensions，其下以方案名命名的文件夹是源码部署（Source）的扩展，
 * &lt;方案名&gt;.extension的zip文件是打包部署（Package）的扩展（解压到临时目录）；
 * 扩展目录：binary/classes（字节码）、binary/lib（Jar包）、frontend（前端资源）
 */
public class SolutionExtensionDefinitionManagerImpl implements SolutionExtensionDefinitionManager {

	private static Logger log = Logger.getLogger(SolutionExtensionDefinitionManagerImpl.class);

	private final Map<String, SolutionExtensionDefinition> solutionExtensions = new LinkedHashMap<>();

	@Override
	public synchronized void resolveSolutionExtensions() {
		solutionExtensions.clear();
		File[] extensionFiles = new File(FrameworkEnvironment.getDravedorDir(), "Project/Extensions").listFiles();
		for (File extensionFile : extensionFiles == null ? new File[0] : extensionFiles) {
			boolean isPackage = extensionFile.isFile() && extensionFile.getName().endsWith(".extension");
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(isPackage ? FilenameUtils.getBaseName(extensionFile.getName()) : extensionFile.getName());
			if (!(isPackage || extensionFile.isDirectory()) || solutionDefinition == null) {
				log.warn(String.format("扩展根目录下的%s不是已加载方案的扩展，已跳过", extensionFile.getName()));
				continue;
			}
			File extensionDir = extensionFile;
			if (isPackage) {
				extensionDir = new File(FileUtils.getTempDirectory(), String.format("unpackextensions/%s@%s", solutionDefinition.getSolutionName(), UUID.randomUUID().toString()));
				extensionDir.mkdirs();
				try {
					ZipUtil.unZipFiles(extensionFile.getAbsolutePath(), extensionDir.getAbsolutePath());
				} catch (IOException e) {
					throw new ERPException(String.format("解析方案扩展包异常：%s", extensionFile.getAbsolutePath()), e);
				}
			}
			solutionExtensions.put(solutionDefinition.getSolutionName(), new SolutionExtensionDefinition(solutionDefinition,
					extensionDir.getAbsolutePath(), isPackage ? SolutionExtensionDeploymentMode.Package : SolutionExtensionDeploymentMode.Source));
		}
	}

	@Override
	public synchronized List<SolutionExtensionDefinition> getSolutionExtensions() {
		return Collections.unmodifiableList(new ArrayList<>(solutionExtensions.values()));
	}

	@Override
	public synchronized SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		return solutionExtensions.get(solutionName);
	}

	@Override
	public synchronized boolean solutionExtensionExists(String solutionName) {
		return solutionExtensions.containsKey(solutionName);
	}

	@Override
	public synchronized SolutionExtensionDefinition removeSolutionExtension(String solutionName) {
		return solutionExtensions.remove(solutionName);
	}
}
