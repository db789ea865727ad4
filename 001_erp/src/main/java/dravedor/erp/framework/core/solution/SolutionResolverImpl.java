package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Element;

/**
 * 方案解析器：方案根目录下含有model/Application.xml的文件夹是源码部署（Source）的方案，
 * 扩展名为.solution的zip文件是打包部署（Package）的方案，解压到临时目录后按同样的结构解析。
 * 方案目录：model/Application.xml（方案定义）、model/got（实体）、model/resource、binary/lib（依赖的Jar包）、
 * frontend（前端资源）；源码部署的字节码在layerclasses，打包部署的在binary/&lt;方案名&gt;.jar
 */
public class SolutionResolverImpl implements SolutionResolver {

	@Override
	public List<SolutionDefinition> resolveSolutions(String solutionsRootPath) throws IOException {
		File[] solutionFiles = new File(solutionsRootPath).listFiles(file -> isSolutionFile(file) || isSolutionDir(file));
		if (solutionFiles == null) {
			throw new IOException(String.format("方案根目录不存在：%s", solutionsRootPath));
		}
		Arrays.sort(solutionFiles);
		List<SolutionDefinition> solutions = new ArrayList<>();
		for (File solutionFile : solutionFiles) {
			solutions.add(resolveSolution(solutionFile));
		}
		return solutions;
	}

	@Override
	public SolutionDefinition resolveSolution(File solutionPath) throws IOException {
		SolutionDefinition solutionDefinition;
		if (isSolutionFile(solutionPath)) {
			File solutionDir = new File(FileUtils.getTempDirectory(), String.format("unpacksolutions/%s@%s",
					FilenameUtils.getBaseName(solutionPath.getName()), UUID.randomUUID().toString()));
			solutionDir.mkdirs();
			ZipUtil.unZipFiles(solutionPath.getAbsolutePath(), solutionDir.getAbsolutePath());
			solutionDefinition = resolveSolutionDir(solutionDir);
			solutionDefinition.setSolutionDeploymentMode(SolutionDeploymentMode.Package);
		} else if (isSolutionDir(solutionPath)) {
			solutionDefinition = resolveSolutionDir(solutionPath);
			solutionDefinition.setSolutionDeploymentMode(SolutionDeploymentMode.Source);
		} else {
			throw new ERPException(String.format("%s并不是符合方案规范的目录或方案包！", solutionPath.getName()));
		}
		return solutionDefinition;
	}

	/**
	 * 读取方案目录的model/Application.xml
	 */
	private SolutionDefinition resolveSolutionDir(File solutionDir) {
		File modelDir = new File(solutionDir, "model");
		Element root = FileIOXML.loadDocument(new File(modelDir, "Application.xml").getAbsolutePath()).getRootElement();
		SolutionDefinition solutionDefinition = new SolutionDefinition();
		solutionDefinition.setSolutionId(root.elementText("id"));
		solutionDefinition.setSolutionName(root.elementText("name"));
		solutionDefinition.setSolutionLabel(root.elementText("label"));
		solutionDefinition.setSolutionDescription(root.elementText("description"));
		solutionDefinition.setSolutionVersion(root.elementText("version"));
		solutionDefinition.setFrameworkVersion(root.elementText("frameworkVersion"));
		for (Element dependency : children(root, "layerDependencies")) {
			solutionDefinition.getLayerDependencies().add(new SolutionLayerDependency(dependency.elementText("layer"), dependency.elementText("version")));
		}
		for (Element dependency : children(root, "gotDependencies")) {
			solutionDefinition.getGOTDependencies().add(new SolutionGOTDependency(dependency.elementText("solution"), dependency.elementText("version")));
		}
		solutionDefinition.setSolutionDir(solutionDir);
		solutionDefinition.setSolutionModelDir(modelDir);
		solutionDefinition.setSolutionBinaryDir(new File(solutionDir, "binary"));
		return solutionDefinition;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element root, String name) {
		Element element = root.element(name);
		return element == null ? Collections.emptyList() : element.elements();
	}

	@Override
	public boolean isSolutionDir(File file) {
		return file.isDirectory() && new File(file, "model/Application.xml").isFile();
	}

	@Override
	public boolean isSolutionFile(File file) {
		return file.isFile() && file.getName().endsWith(".solution");
	}
}
