/*
 * Describes one solution package: its identity and version strings, deployment mode and absolute
 * directory paths, which only code in the same package can set, plus access to the entity XML
 * files under its model directory. getEntityFiles finds the XML files of one entity type that
 * belong to this solution, getEntityBytes reads them in file-name order and, in Package mode,
 * caches the contents per type, and getEntityDocumentMap turns those bytes into an id-to-XML map.
 * mergeSolutionPluginIncrement then rewrites entries of such a map in place by combining matching
 * plugin entities into them.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.framework.vtd.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.dom4j.Document;
import org.dom4j.Element;

public class SolutionDefinition {

	private static Logger log = Logger.getLogger(SolutionDefinition.class);
	
	private String id;
	private String name;
	private String label;
	private String description;
	private String version;
	private String frameworkVersion;

	private List<SolutionLayerDependency> layerDependencies;
	private List<SolutionGOTDependency> gotDependencies;

	private SolutionDeploymentMode deploymentMode;

	private String solutionDir;
	private String solutionModelDir;
	private String solutionBinaryDir;

	/**
	 * File contents per entity type, filled once per type and only in Package mode; a concurrent
	 * map because getEntityBytes may be called from several threads.
	 */
	private Map<EntityType, List<byte[]>> entityByteCache = new ConcurrentHashMap<>();

	public SolutionDefinition() {
		this.layerDependencies = new ArrayList<>();
		this.gotDependencies = new ArrayList<>();
	}
	
	public String getSolutionId() {
		return this.id;
	}

	void setSolutionId(String id) {
		this.id = id;
	}

	public String getSolutionName() {
		return this.name;
	}

	void setSolutionName(String name) {
		this.name = name;
	}

	public String getSolutionLabel() {
		return this.label;
	}

	void setSolutionLabel(String label) {
		this.label = label;
	}

	public String getSolutionDescription() {
		return this.description;
	}

	void setSolutionDescription(String description) {
		this.description = description;
	}

	public String getSolutionVersion() {
		return this.version;
	}

	void setSolutionVersion(String version) {
		this.version = version;
	}
	
	public String getFrameworkVersion() {
		return this.frameworkVersion;
	}
	
	void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion= frameworkVersion;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return this.deploymentMode;
	}

	void setSolutionDeploymentMode(SolutionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}
	
	/**
	 * Derived from the solution name alone, e.g. name "crm" gives
	 * "crm.layers.app.core.Application".
	 */
	public String getSolutionClass() {
		return String.format("%s.layers.%s.core.%s", this.name, "app", "Application");
	}

	public String getSolutionDir() {
		return this.solutionDir;
	}

	/**
	 * Stores the absolute path, resolved when the setter runs, so later lookups do not depend on
	 * the working directory.
	 */
	void setSolutionDir(File solutionDir) {
		this.solutionDir = solutionDir.getAbsolutePath();
	}

	public String getSolutionModelDir() {
		return this.solutionModelDir;
	}

	void setSolutionModelDir(File solutionModelDir) {
		this.solutionModelDir = solutionModelDir.getAbsolutePath();
	}

	public File getSolutionResourceDir() {
		return new File(getSolutionModelDir(), "resource");
	}

	public String getSolutionBinaryDir() {
		return this.solutionBinaryDir;
	}

	void setSolutionBinaryDir(File solutionBinaryDir) {
		this.solutionBinaryDir = solutionBinaryDir.getAbsolutePath();
	}

	public List<SolutionLayerDependency> getLayerDependencies() {
		return this.layerDependencies;
	}

	public List<SolutionGOTDependency> getGOTDependencies() {
		return this.gotDependencies;
	}

	public File getEntityFile(EntityType entityType, String entityName) {
		return getEntityFiles(entityType).get(entityName);
	}

	/**
	 * Lists only the top level of model dir/got/type path, as FalseFileFilter skips
	 * subdirectories, and keeps files ending in xml whose base name minus its last dot-part equals
	 * the solution name; for solution "crm", "crm.Customer.xml" is kept under key "crm.Customer",
	 * while "hr.Staff.xml" and "Customer.xml" are dropped.
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		File solutionModelRoot = new File(getSolutionModelDir(), "got");
		File entityDir = new File(solutionModelRoot, GOTDom4jUtils.getEntityTypeRelativePath(entityType));

		if (entityDir.exists() && entityDir.isDirectory()) {
			Map<String, File> entityFileMap = FileUtils
					.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream()
					.filter(xmlFile -> {
						String baseName = FilenameUtils.getBaseName(xmlFile.getName());
						if ((baseName.indexOf(".") != -1)
								&& baseName.substring(0, baseName.lastIndexOf(".")).equals(getSolutionName())) {
							return true;
						}
						return false;
					}).collect(Collectors.toMap(xmlFile -> FilenameUtils.getBaseName(xmlFile.getName()), xmlFile -> xmlFile));

			return Collections.unmodifiableMap(entityFileMap);
		}
		
		// A missing or non-directory path is not an error: it is logged and yields an empty map,
		// so callers simply see no entities.
		log.warn(String.format("【%s】方案【%s】类型实体目录不存在", getSolutionName(), entityType.name()));
		return Collections.emptyMap();
	}

	public List<byte[]> getEntityBytes(EntityType entityType) {
		List<byte[]> entityBytes = new ArrayList<>();
		
		// The stream is lazy, so no file is read until it is collected; on a Package-mode cache
		// hit the contents are not read again, though the directory is still listed. Sorting by
		// file name keeps the list order stable even on a parallel stream.
		Stream<byte[]> entityByteStream = getEntityFiles(entityType).values().parallelStream()
			.sorted((o1, o2) -> {
				return o1.getName().compareTo(o2.getName());
			})
			.map(File::toPath)
			.map(entityPath -> {
				try {
					return Files.readAllBytes(entityPath);
				} catch (IOException e) {
					// A read failure aborts the whole call; in Package mode nothing is cached for
					// that type, so the next call retries.
					throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityPath.toString()), e);
				}
			});
		
		// Package mode keeps the first read per type using double-checked locking on the map, so
		// later file changes are not seen; other modes re-read on every call.
		if (this.deploymentMode == SolutionDeploymentMode.Package) {
			if (entityByteCache.get(entityType) == null) {
				synchronized (this.entityByteCache) {
					if (entityByteCache.get(entityType) == null) {
						entityByteCache.put(entityType, entityByteStream.collect(Collectors.toList()));
					}
				}
			}
			entityBytes.addAll(entityByteCache.get(entityType));
		} else {
			entityBytes.addAll(entityByteStream.collect(Collectors.toList()));
		}

		// A new unmodifiable list each call keeps callers from altering the cached list, though
		// the byte arrays inside are the cached ones.
		return Collections.unmodifiableList(entityBytes);
	}
	
	/**
	 * Collectors.toMap throws IllegalStateException if two files carry the same entity id.
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		//根据实体的id和实体的xml文本内容构造一个映射表
		return getEntityBytes(entityType).stream()
			.map(EntityNode::parse)
			.collect(Collectors.toMap(GOTNode::getId, GOTNode::dumpFragment));
	}
	
	/**
	 * Mutates the given id-to-XML map, shaped like the one getEntityDocumentMap returns, and does
	 * nothing unless this solution is in Package mode.
	 */
	public void mergeSolutionPluginIncrement(Map<String, String> solutionEntityDocumentMap, SolutionPluginDefinition solutionPluginDefinition) {
		if (this.deploymentMode != SolutionDeploymentMode.Package) {
			return;
		}
		
		SolutionEntityCombiner solutionEntityCombiner = ObjectContainer.getInstance(SolutionEntityCombiner.class);
		
		EntityType.stream().forEach(entityType -> {
			//只考虑表、表单、菜单项和菜单
			if (entityType == EntityType.Table 
					|| entityType == EntityType.Form
					|| entityType == EntityType.MenuItem
					|| entityType == EntityType.Menu) {
				//拿到插件方案中的当前类型实体
				Collection<File> pluginEntityXmlFiles = solutionPluginDefinition.getSolutionEntityFiles(entityType).values();
				
				for (File pluginEntityXmlFile : pluginEntityXmlFiles) {
					EntityNode entityNode = EntityNode.parse(pluginEntityXmlFile);
					
					// Only plugin entities whose modified layer is "plg" carry increments; all
					// others are skipped.
					if (!"plg".equals(entityNode.getModifiedLayer())) {
						continue;
					}
					
					String entityId = entityNode.getId();
					
					//如果插件方案中的实体在普通方案中不存在，则不需要合并属性增量
					if (!solutionEntityDocumentMap.containsKey(entityId)) {
						continue;
					}
					
					// Parses the current map value, which may already hold an earlier merge from
					// this loop, because merged results are written back into the map.
					Document document = dravedor.erp.framework.util.FileUtils.parseStringToDocument(solutionEntityDocumentMap.get(entityId));
					Element solutionEntityElement = document.getRootElement();
					
					// The target must itself be an app-layer or plg-layer entity; any other
					// modifiedLayer value, or none, leaves it unchanged.
					if (!("app".equals(solutionEntityElement.attributeValue("modifiedLayer"))
							||"plg".equals(solutionEntityElement.attributeValue("modifiedLayer")))) {
						continue;
					}
					
					//只合并属于本方案的实体
					if (entityId.substring(0, entityId.lastIndexOf(".")).equals(this.name)) {
						// The id part before its last dot names the owning solution, e.g.
						// "crm.Customer" merges only into solution "crm"; the combiner edits the
						// element in place, so the whole document is reserialized into the map.
						solutionEntityCombiner.combineEntity(solutionEntityElement, entityNode.toElement());
						solutionEntityDocumentMap.put(entityId, document.asXML());
					}
				}
			}
		});
	}
 }
