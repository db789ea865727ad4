/*
 * Stores resources as plain files under one base directory, and lets callers list, read, write,
 * delete, copy and move them by slash-separated relative paths. The constructor fixes the base
 * directory, creating it if needed. Each public operation trims its path, turns backslashes into
 * slashes, drops one leading slash, and passes the result through resolveResourcePath, which
 * rejects any path outside the base. listItems returns paths relative to the base, in the form the
 * other methods accept. copyItem and moveItem use exists for their checks before touching the
 * disk.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 基于文件系统的资源文件管理，默认位于container_dir/resource/dynamic目录下
 **/
class ResourceManagerFileSystemImpl implements ResourceManager {

    private static final Logger log = Logger.getLogger(ResourceManagerFileSystemImpl.class);
    /**
     * Set once in the constructor and never changed; it may be relative, in which case it resolves
     * against the process working directory.
     */
    private Path basePath;

    ResourceManagerFileSystemImpl() {
        // The environment is fetched from the container here, so it must be registered before this
        // class is created.
        DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
        ConfigurationSection resourceConfigurationSection = environment.getConfiguration().getSection("resource-configuration");
        // A configured non-blank basePath wins; a missing section or a blank property falls back
        // to resource/dynamic under the container directory.
        if(resourceConfigurationSection != null && !StringUtils.isBlank(resourceConfigurationSection.getProperty("dravedor.framework.resource.basePath"))) {
            //根据配置文件中的设置确定资源文件的基础路径
            basePath = Paths.get(resourceConfigurationSection.getProperty("dravedor.framework.resource.basePath"));
        } else {
            //使用标准路径
            basePath = new File(environment.getContainerDir(), "resource/dynamic").toPath();
        }
        //basePath如果已存在则必须是一个目录
        if(Files.exists(basePath) && !Files.isDirectory(basePath)) {
            // Fails at construction, not on first use, when the base path already exists as a
            // regular file.
            throw new ERPException(ERPExceptionType.ERROR, String.format("资源路径%s已存在且非文件夹", basePath));
        }
        //如果basePath不存在则尝试自动创建该目录
        if(!Files.exists(basePath)) {
            try {
                // createDirectories also creates missing ancestors, so a deep configured path
                // works on an empty disk.
                Files.createDirectories(basePath);
            } catch (IOException ex) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("创建资源基准目录%s错误", basePath), ex);
            }
        }

        log.info(String.format("资源文件基准路径：%s", basePath.normalize()));
    }

    /**
     * 将相对资源路径解析为基准路径下的路径，解析结果必须位于基准路径之内
     **/
    private Path resolveResourcePath(String path) {
        // Both sides are made absolute and normalized so that ".." segments are resolved first;
        // with base /data/res, "a/../../etc" becomes /data/etc and is rejected, while "a/../b"
        // becomes /data/res/b and passes.
        Path base = basePath.toAbsolutePath().normalize();
        Path target = base.resolve(Paths.get(path)).normalize();
        if(!target.startsWith(base)) throw new IllegalArgumentException(String.format("资源路径无效，超出资源目录范围：%s", path));
        // The result is built from basePath as configured, so it stays relative when basePath is
        // relative, the same form listItems relativizes against.
        return basePath.resolve(Paths.get(path));
    }


    @Override
    public Collection<ResourceItem> listItems(String path, boolean recursive) {
        Collection<File> files = Collections.emptyList();

        //确定目标path对象
        if(!StringUtils.isBlank(path) && !"/".equals(path.trim()) && !"\\".equals(path.trim())) {
            // Only one leading slash is removed; blank, "/" and "\" were already sent to the
            // branch that lists the whole base.
            path = path.trim().replace("\\", "/");
            if(path.startsWith("/")) path = path.substring(1);
            File resourceFile = resolveResourcePath(path).toFile();
            // A missing path yields an empty list rather than an error; a single file yields a
            // one-element list.
            if(resourceFile.exists()) {
                // Null extensions make FileUtils list files of every extension; recursive controls
                // descent into subdirectories.
                if(resourceFile.isDirectory()) files = FileUtils.listFiles(resourceFile, null, recursive);
                else files = Arrays.asList(resourceFile);
            }
        } else {
            //当前path未指定则认为是获取所有资源
            File baseResourceDir = basePath.toFile();
            if(baseResourceDir.exists()) files = FileUtils.listFiles(baseResourceDir, null, recursive);
        }

        // Only regular files pass the filter, so directories never appear as items.
        return files.stream().filter(File::isFile).map(file -> {
            // Example: basePath "res" and file res\img\a.png on Windows give "img/a.png".
            String relativePath = basePath.relativize(file.toPath()).toString().replace("\\", "/");
            return new ResourceItemImpl(relativePath, file.length(), file.lastModified());
        }).collect(Collectors.toList());
    }

    @Override
    public InputStream getItemStream(String path) {
        if(StringUtils.isBlank(path)) throw new IllegalArgumentException("资源路径不允许为空");
        path = path.trim().replace("\\", "/");
        if("/".equals(path)) throw new IllegalArgumentException("资源路径无效，不允许为根路径");
        Path resourcePath = resolveResourcePath(path.startsWith("/") ? path.substring(1) : path);
        // Directories count as missing, so only regular files can be opened.
        if(!Files.exists(resourcePath) || Files.isDirectory(resourcePath)) throw new IllegalArgumentException(String.format("资源文件不存在%s", path));

        //读取流
        try {
            // The caller owns the returned stream and must close it.
            return new FileInputStream(resourcePath.toFile());
        } catch (FileNotFoundException ex) {
            throw new IllegalArgumentException(String.format("资源文件不存在%s", path));
        }
    }

    @Override
    public void removeItem(String path) {
        if(StringUtils.isBlank(path)) throw new IllegalArgumentException("资源路径不允许为空");
        path = path.trim().replace("\\", "/");
        if("/".equals(path)) throw new IllegalArgumentException("资源路径无效，不允许为根路径");
        Path resourcePath = resolveResourcePath(path.startsWith("/") ? path.substring(1) : path);
        // Removing a path that does not exist is a silent no-op.
        if(!Files.exists(resourcePath)) return;

        try {
            // A directory is deleted together with all its contents.
            if(Files.isDirectory(resourcePath)) FileUtils.deleteDirectory(resourcePath.toFile());
            else Files.delete(resourcePath);
        } catch (IOException ex) {
            throw new RuntimeException(String.format("资源文件%s删除错误", path), ex);
        }
    }

    @Override
    public void putItem(String path, byte[] bytes) {
        if(StringUtils.isBlank(path)) throw new IllegalArgumentException("资源路径不允许为空");
        path = path.trim().replace("\\", "/");
        if("/".equals(path)) throw new IllegalArgumentException("资源路径无效，不允许为根路径");
        Path resourcePath = resolveResourcePath(path.startsWith("/") ? path.substring(1) : path);

        //资源文件已存在且为目录则无法进行资源文件写入操作
        if(Files.exists(resourcePath) && Files.isDirectory(resourcePath)) throw new RuntimeException(String.format("资源文件已存在且为目录，无法执行数据写入：%s", path));
        //父级目录如果不存在则进行创建，如果父级目录不存在可能导致资源文件保存时出错
        if(!Files.exists(resourcePath.getParent())) {
            // Missing parent directories are created so that a new nested path such as "a/b/c.txt"
            // can be written in one call.
            try {
                Files.createDirectories(resourcePath.getParent());
            } catch (IOException e) {
                throw new RuntimeException(String.format("资源文件%s写入错误，父级目录创建失败", path), e);
            }
        }

        try {
            // A file already at this path is overwritten with the given bytes.
            FileUtils.writeByteArrayToFile(resourcePath.toFile(), bytes);
        } catch (IOException e) {
            throw new RuntimeException(String.format("资源文件%s写入错误", path), e);
        }
    }

    @Override
    public boolean exists(String path) {
        if(StringUtils.isBlank(path)) throw new IllegalArgumentException("资源路径不允许为空");
        path = path.trim().replace("\\", "/");
        if("/".equals(path)) throw new IllegalArgumentException("资源路径无效，不允许为根路径");
        Path resourcePath = resolveResourcePath(path.startsWith("/") ? path.substring(1) : path);
        // Directories give false, but blank or root paths still throw rather than returning false.
        if(!Files.exists(resourcePath) || Files.isDirectory(resourcePath)) return false;
        return true;
    }

    @Override
    public void copyItem(String srcPath, String destPath) {
        //源文件必须存在
        if(!exists(srcPath)) throw new IllegalArgumentException(String.format("移动资源文件的源资源文件不存在：%s", srcPath));
        //目标文件必须不存在
        if(exists(destPath)) throw new IllegalArgumentException(String.format("移动资源文件的目标资源文件已存在：%s", destPath));

        // Normalization is repeated because exists only normalized its own copies of the
        // arguments.
        srcPath = srcPath.trim().replace("\\", "/");
        if(srcPath.startsWith("/")) srcPath = srcPath.substring(1);
        destPath = destPath.trim().replace("\\", "/");
        if(destPath.startsWith("/")) destPath = destPath.substring(1);

        try {
            // Without a replace option Files.copy throws when the target exists, so a directory at
            // destPath, which exists reports as absent, ends in an ERPException, as does a missing
            // parent directory of destPath.
            Files.copy(resolveResourcePath(srcPath), resolveResourcePath(destPath));
        } catch (IOException ex) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("资源复制错误：%s -> %s", srcPath, destPath), ex);
        }
    }

    @Override
    public void moveItem(String srcPath, String destPath) {
        //源文件必须存在
        if(!exists(srcPath)) throw new IllegalArgumentException(String.format("移动资源文件的源资源文件不存在：%s", srcPath));
        //目标文件必须不存在
        if(exists(destPath)) throw new IllegalArgumentException(String.format("移动资源文件的目标资源文件已存在：%s", destPath));

        srcPath = srcPath.trim().replace("\\", "/");
        if(srcPath.startsWith("/")) srcPath = srcPath.substring(1);
        destPath = destPath.trim().replace("\\", "/");
        if(destPath.startsWith("/")) destPath = destPath.substring(1);

        try {
            // Same checks and failure cases as copyItem; on success the source path no longer
            // exists.
            Files.move(resolveResourcePath(srcPath), resolveResourcePath(destPath));
        } catch (IOException ex) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("资源移动错误：%s -> %s", srcPath, destPath), ex);
        }
    }
}
