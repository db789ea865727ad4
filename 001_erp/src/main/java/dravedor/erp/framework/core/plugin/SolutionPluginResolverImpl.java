/*
 * Finds solution plugins under a root folder, reads each into a SolutionPluginDefinition and
 * settles clashes between plugins that share an id. A plugin is either a ".plugin" zip archive
 * (Package mode) or an unpacked source folder (Source mode), and both are found one level below
 * the root, inside its subfolders. resolveSolutionPlugins scans those subfolders with
 * isSolutionPluginFile and isSolutionPluginDir, then passes each hit to resolveSolutionPlugin.
 * That method unzips archives into a temp folder so both modes end in resolveSolutionPluginDir,
 * which reads model/ApplicationPlugin.xml. haveSolutionPlugins runs the same two-level scan but
 * only reports whether any entry matches.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SolutionPluginResolverImpl implements SolutionPluginResolver {

    private static Logger log = Logger.getLogger(SolutionPluginResolverImpl.class);
    /**
     * 解析指定目录下的所有方案插件集合定义，返回方案插件定义列表
     *
     * @param solutionPluginsPath 方案插件集合定义根目录
     * @return 方案插件定义集合
     */
    @Override
    public List<SolutionPluginDefinition> resolveSolutionPlugins(String solutionPluginsPath) throws IOException {
        log.info(String.format("开始解析方案插件集合，方案插件的根目录为：%s", solutionPluginsPath));
        List<SolutionPluginDefinition> solutionPlugins = new ArrayList<>();

        File solutionPluginsDir = new File(solutionPluginsPath);
        if (!solutionPluginsDir.exists() || !solutionPluginsDir.isDirectory()) {
            throw new ERPException(ERPExceptionType.WARN, String.format("指定的路径并不是一个合法的方案插件集合定义根目录：%s", solutionPluginsPath));
        }

        List<File> solutionPluginFiles = new ArrayList<>();
        File[] solutionPluginRoots = solutionPluginsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        // Only the immediate subfolders of the root are searched; files placed directly in the
        // root are never treated as plugins.
        for (File solutionPluginRoot : solutionPluginRoots) {
            File[] pluginFiles = solutionPluginRoot.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile()) {
                        return isSolutionPluginFile(file);
                    } else if (file.isDirectory()) {
                        return isSolutionPluginDir(file);
                    }
                    return false;
                }
            });

            if (pluginFiles != null && pluginFiles.length > 0) {
                // sort
                Arrays.sort(pluginFiles, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                solutionPluginFiles.addAll(Arrays.asList(pluginFiles));
            }
        }

        log.info(String.format("遍历解析目录中的方案插件集，共找到%s个插件包或插件文件夹", solutionPluginFiles.size()));

        // Each entry is resolved on its own; a parse failure is logged and skipped, so one bad
        // plugin does not stop the others.
        solutionPluginFiles.stream().forEach(file -> {
            log.info(String.format("开始解析方案插件集合：%s", file.getName()));
            SolutionPluginDefinition solutionPlugin = null;
            try {
                solutionPlugin = resolveSolutionPlugin(file);
            } catch (Exception e) {
                log.warn(String.format("插件解析错误：%s", file.getName()), e);
                return;
            }
            synchronized (solutionPlugins) {

                // Duplicate ids are resolved by deployment mode. A Package arriving after a Source
                // replaces it, and a Source arriving after a Package is dropped. Two entries of
                // the same mode throw an ERPException, which leaves the lambda and aborts the
                // whole scan.
                SolutionPluginDefinition existedSolutionPlugin = tryGetSolutionPluginInList(solutionPlugins, solutionPlugin.getId());
                if (existedSolutionPlugin == null) {
                    // Inserting at index 0 only affects order among plugins with equal names,
                    // because the list is re-sorted by name below and Collections.sort is stable.
                    solutionPlugins.add(0, solutionPlugin);
                } else {
                    // This warning is logged for every duplicate, including the cases that go on
                    // to throw.
                    log.warn(String.format("系统中存在两个Id为%s方案插件，将以Package部署模式的方案插件优先！", solutionPlugin.getId()));
                    if (existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
                        removeSolutionPluginInList(solutionPlugins, solutionPlugin.getId());
                        solutionPlugins.add(0, solutionPlugin);
                    } else if (!(existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source)) {
                        if (existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Package) {
                            throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个Package部署模式的%s方案插件！", solutionPlugin.getId()));
                        } else if (existedSolutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source && solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                            throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个源代码部署模式的%s方案扩展包！", solutionPlugin.getId()));
                        }
                    }
                }
            }
        });

        // The final order is by plugin name from ApplicationPlugin.xml, not by file or folder
        // name.
        Collections.sort(solutionPlugins, new Comparator<SolutionPluginDefinition>() {
            @Override
            public int compare(SolutionPluginDefinition o1, SolutionPluginDefinition o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return solutionPlugins;
    }

    /**
     * Linear search by id that returns the first match, or null when no entry has that id.
     */
    private SolutionPluginDefinition tryGetSolutionPluginInList(List<SolutionPluginDefinition> solutionPlugins, String solutionPluginId) {
        for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
            if (solutionPlugin.getId().equals(solutionPluginId)) {
                return solutionPlugin;
            }
        }
        return null;
    }

    /**
     * Walks backwards so that removing an element does not shift the indexes still to be visited;
     * every entry with the id is removed.
     */
    private void removeSolutionPluginInList(List<SolutionPluginDefinition> solutionPlugins, String solutionPluginId) {
        for (int i = solutionPlugins.size() - 1; i >= 0; i--) {
            SolutionPluginDefinition solutionPlugin = solutionPlugins.get(i);
            if (solutionPlugin.getId().equals(solutionPluginId)) {
                solutionPlugins.remove(i);
            }
        }
    }

    /**
     * 解析方案插件定义
     * 如果参数是一个文件，那么该文件必须以.plugin为扩展名
     * 如果参数是一个目录，那么该目录必须是合法的got方案插件包目录结构
     *
     * @param solutionPluginPath 方案插件定义路径
     * @return 方案插件定义
     */
    @Override
    public SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginPath) throws IOException {
        SolutionPluginDefinition solutionPlugin = null;
        // The checks go by extension for files and by folder layout for directories. Anything
        // else, including a missing path, ends in an ERPException.
        if (solutionPluginPath.isFile() && isSolutionPluginFile(solutionPluginPath)) {
            solutionPlugin = resolveSolutionPluginPackage(solutionPluginPath.getAbsolutePath());
            // Deployment mode is set here rather than in the helpers, because both modes share
            // resolveSolutionPluginDir, which cannot tell the two apart.
            solutionPlugin.setDeploymentMode(SolutionPluginDeploymentMode.Package);

        } else if (solutionPluginPath.isDirectory() && isSolutionPluginDir(solutionPluginPath)) {
            solutionPlugin = resolveSolutionPluginDir(solutionPluginPath);
            solutionPlugin.setDeploymentMode(SolutionPluginDeploymentMode.Source);

        } else {
            throw new ERPException(String.format("%s并不是符合方案插件规范的got包！", solutionPluginPath.getName()));
        }

        return solutionPlugin;
    }

    /**
     * 从一个Package部署模式的插件包中解析方案插件定义
     *
     * @param solutionPluginPath 方案插件包路径
     * @return 方案插件定义，请注意，返回的插件定义中，DeploymentMode属性并未设置
     */
    private SolutionPluginDefinition resolveSolutionPluginPackage(String solutionPluginPath) throws IOException {

        File solutionPluginFile = new File(solutionPluginPath);
        // The archive is extracted into its own temp folder, and the returned definition's
        // directories point inside that folder, not at the archive.
        File tmpDir = FileUtils.getTempDirectory();

        // With "sales.plugin" the target is unpackplugins/sales@<uuid> under the temp directory.
        // The random UUID keeps repeated or parallel unpacks of the same archive apart.
        File solutionPluginTempDir = new File(tmpDir, String.format("/unpackplugins/%s@%s", FilenameUtils.getBaseName(solutionPluginFile.getName()), UUID.randomUUID().toString()));
        if (solutionPluginTempDir.exists()) {
            if (solutionPluginTempDir.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(solutionPluginTempDir);
                } catch (IOException e) {
                    // If an existing folder cannot be deleted, a fresh UUID-named folder directly
                    // under the temp directory is used instead.
                    solutionPluginTempDir = new File(tmpDir, UUID.randomUUID().toString());
                }
            } else {
                solutionPluginTempDir.delete();
            }
        }
        solutionPluginTempDir.mkdirs();

        ZipUtil.unZipFiles(solutionPluginPath, solutionPluginTempDir.getAbsolutePath());

        return resolveSolutionPluginDir(solutionPluginTempDir);
    }

    /**
     * 解析Source模式的方案插件源代码目录
     *
     * @param solutionPluginDir 方案插件的源代码目录
     * @return 方案插件
     */
    private SolutionPluginDefinition resolveSolutionPluginDir(File solutionPluginDir) {
        // Only the model and binary subfolders are required here. The fuller layout check is done
        // by isSolutionPluginDir before this point for Source folders, but not for extracted
        // archives.
        File modelDir = new File(solutionPluginDir, "model");
        if (!modelDir.isDirectory() || !modelDir.exists()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件目录结构错误：%s", solutionPluginDir.getAbsolutePath()));
        }
        File binaryDir = new File(solutionPluginDir, "binary");
        if (!binaryDir.isDirectory() || !binaryDir.exists()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件目录结构错误：%s", solutionPluginDir.getAbsolutePath()));
        }

        //解压缩打包的插件领域模型 got 到临时目录中

        try {
            File[] gotPackageFiles = modelDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile() && file.getName().endsWith(".got")) {
                        return true;
                    }
                    return false;
                }
            });
            // Exactly one .got archive in model is unpacked to a new temp folder, and modelDir
            // then points there. The config file and pluginModelDir are therefore taken from the
            // unpacked content. With no .got file, model is used as it is, and two or more are
            // rejected.
            if (gotPackageFiles != null && gotPackageFiles.length != 0) {
                if (gotPackageFiles.length != 1) {
                    // This ERPException is not an IOException, so it passes the catch below
                    // without being wrapped.
                    throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件目录结构错误，层模型目录下存在多个%s文件：%s", ".got", solutionPluginDir.getAbsolutePath()));
                }

                File unpackPluginGOTModelDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
                unpackPluginGOTModelDir.mkdirs();
                ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), unpackPluginGOTModelDir.getAbsolutePath());
                modelDir = unpackPluginGOTModelDir;
            }
        } catch (IOException ex) {
            throw new ERPException("解析插件时出现错误", ex);
        }
        /**
         * 解析方案插件定义的配置文件
         */
        try {
            File solutionPluginConfigFile = new File(modelDir, "ApplicationPlugin.xml");
            Reader reader = new InputStreamReader(new FileInputStream(solutionPluginConfigFile), "UTF-8");
            // Reading one character consumes a leading byte-order mark. If none is present, the
            // file is reopened so the first real character is not lost before parsing.
            int bom = reader.read();
            if (!(bom == 0xFEFF || bom == 0xFFFE)) {
                reader.close();
                reader = new InputStreamReader(new FileInputStream(solutionPluginConfigFile), "UTF-8");
            }

            // Parsing is non-validating, and external entities and DTDs are not loaded, so the
            // plugin XML cannot pull in outside files.
            SAXReader builder = new SAXReader(false);
            // 禁止加载外部实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc;
            try {
                doc = builder.read(reader);
            } finally {
                reader.close();
            }
            Element root = doc.getRootElement();
            String rootName = root.getName();
            // The root element must be named solution-plugin, or the plugin is rejected.
            if (!"solution-plugin".equals(rootName)) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件的定义不合法：%s", solutionPluginConfigFile.getAbsolutePath()));
            }

            String pluginId = root.elementText("id");
            String pluginName = root.elementText("name");
            String pluginLabel = root.elementText("label");
            // A missing label becomes "", and a blank plugin or solution version becomes "1.0".
            // Id, name and solutionName are copied as read, even when absent.
            if (pluginLabel == null) {
                pluginLabel = "";
            }
            String pluginVersion = root.elementText("version");

            String solutionName = root.elementText("solutionName");
            String solutionVersion = root.elementText("solutionVersion");

            SolutionPluginDefinition solutionPlugin = new SolutionPluginDefinition();
            solutionPlugin.setId(pluginId);
            solutionPlugin.setName(pluginName);
            solutionPlugin.setLabel(pluginLabel);
            solutionPlugin.setVersion(StringUtils.isBlank(pluginVersion) ? "1.0" : pluginVersion);

            solutionPlugin.setSolutionName(solutionName);
            solutionPlugin.setSolutionVersion(StringUtils.isBlank(solutionVersion) ? "1.0" : solutionVersion);

            Element layerDependencies = root.element("layerDependencies");
            if (layerDependencies != null) {
                // Every child of layerDependencies is read as one dependency, whatever its element
                // name. A missing namespace becomes "", while layer and version may stay null.
                List<Element> layerDependencyElements = layerDependencies.elements();
                for (Element layerDependencyElement : layerDependencyElements) {
                    String layer = layerDependencyElement.elementText("layer");
                    String namespace = layerDependencyElement.elementText("namespace");
                    String version = layerDependencyElement.elementText("version");

                    SolutionPluginLayerDependency layerDependency = new SolutionPluginLayerDependency();
                    layerDependency.setLayerName(layer);
                    layerDependency.setLayerVersion(version);
                    layerDependency.setNamespace(namespace == null ? "" : namespace);
                    solutionPlugin.addLayerDependency(layerDependency);
                }
            }

            // The plugin folder is recorded as given: the Source folder itself, or the temp
            // extraction folder for a Package.
            solutionPlugin.setSolutionPluginDir(solutionPluginDir.getAbsolutePath());
            solutionPlugin.setPluginModelDir(modelDir.getAbsolutePath());
            solutionPlugin.setPluginBinaryDir(binaryDir.getAbsolutePath());
            return solutionPlugin;

        } catch (Exception ex) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("解析方案插件时出现错误：%s", solutionPluginDir.getAbsolutePath()), ex);
        }
    }

    /**
     * 判断指定目录下是否包含了方案插件文件
     *
     * @param solutionPluginsRootDir 方案插件集合根目录
     */
    @Override
    public boolean haveSolutionPlugins(File solutionPluginsRootDir) {
        // Mirrors the scan in resolveSolutionPlugins: entries inside the root's subfolders are
        // tested, and the first subfolder with at least one match returns true.
        if (solutionPluginsRootDir.exists()) {
            FileFilter solutionPluginFileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isFile()) {
                        // The checks go through the resolver registered in ObjectContainer rather
                        // than this instance, so a different registered implementation decides
                        // what counts as a plugin.
                        boolean isSolutionPluginFile = ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginFile(file);
                        if (!isSolutionPluginFile) {
                            // Each non-matching file or folder is logged as invalid, but this
                            // stops once a subfolder with a match has been found.
                            log.warn(String.format("插件根目录%s下存在无效的插件文件%s", solutionPluginsRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionPluginFile;

                    } else if (file.isDirectory()) {
                        boolean isSolutionPluginDir = ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginDir(file);
                        if (!isSolutionPluginDir) {
                            log.warn(String.format("插件根目录%s下存在无效的插件目录%s", solutionPluginsRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionPluginDir;
                    }
                    return false;
                }
            };

            File[] solutionPluginRoots = solutionPluginsRootDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            if (solutionPluginRoots != null && solutionPluginRoots.length > 0) {
                for (File solutionPluginRoot : solutionPluginRoots) {
                    File[] solutionPluginFiles = solutionPluginRoot.listFiles(solutionPluginFileFilter);
                    if (solutionPluginFiles != null && solutionPluginFiles.length > 0) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * 判断指定的目录是否是got方案插件源码目录
     *
     * @param file 方案插件源代码目录路径
     * @return 是否是方案插件的源代码目录
     */
    @Override
    public boolean isSolutionPluginDir(File file) {
        if (!file.exists()) {
            return false;
        }
        // The folder passes only if all of these exist: binary/classes, binary/lib, model/got,
        // model/resource and model/ApplicationPlugin.xml. The first missing part returns false.
        if (file.isDirectory()) {
            // 检查方案插件包根目录下是否存在binary子目录
            File binaryDir = new File(file, "binary");
            if (!binaryDir.isDirectory() || !binaryDir.exists()) {
                return false;
            }
            // 检查binary子目录下是否classes和lib两个子目录
            File binaryClassesDir = new File(binaryDir, "classes");
            if (!binaryClassesDir.isDirectory() || !binaryClassesDir.exists()) {
                return false;
            }
            File binaryLibDir = new File(binaryDir, "lib");
            if (!binaryLibDir.isDirectory() || !binaryLibDir.exists()) {
                return false;
            }
            // 检查插件中是否存在model目录
            File modelDir = new File(file, "model");
            if (!modelDir.isDirectory() || !modelDir.exists()) {
                return false;
            }
            // 检查modelDir目录中是否存在got和resource目录
            File modelGotDir = new File(modelDir, "got");
            if (!modelGotDir.isDirectory() || !modelGotDir.exists()) {
                return false;
            }
            File modelResourceDir = new File(modelDir, "resource");
            if (!modelResourceDir.isDirectory() || !modelResourceDir.exists()) {
                return false;
            }
            // 判断方案插件的配置文件是否存在
            File solutionPluginConfigFile = new File(modelDir, "ApplicationPlugin.xml");
            if (!solutionPluginConfigFile.isFile() || !solutionPluginConfigFile.exists()) {
                return false;
            }
            return true;

        }

        return false;
    }

    /**
     * 判断指定的文件是否是合法的方案插件文件
     *
     * @param file 方案插件文件路径
     * @return 是否是方案插件文件
     */
    @Override
    public boolean isSolutionPluginFile(File file) {
        if (!file.exists()) {
            return false;
        }
        // Only existence and a case-sensitive ".plugin" suffix are checked, so "demo.PLUGIN" fails
        // and an archive's contents are not inspected.
        if (file.isFile() && file.getName().endsWith(".plugin")) {
            return true;
        }
        return false;
    }


}
