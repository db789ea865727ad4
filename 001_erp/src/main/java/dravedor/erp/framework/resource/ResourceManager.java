/*
 * Contract for a resource store addressed by relative item paths, offering list, read, write,
 * copy, move, remove and existence checks. The default methods turn streams into byte arrays and
 * then call the abstract stream or byte operations. The static registerObjects picks a file-system
 * or MinIO implementation from configuration and registers it in the object container.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 资源管理接口
 */
public interface ResourceManager {

    /**
     * 列出指定目录的资源项
     * @param dir 目录相对路径
     * @param onlyLeaf 是否只返回目录末端节点项
     * @return 资源项集合
     */
    Collection<ResourceItem> listItems(String dir, boolean onlyLeaf);

    /**
     * 获取资源项的输入流
     * @param itemPath 资源相对路径
     * @return 资源项输入流
     */
    InputStream getItemStream(String itemPath);

    /**
     * 获取资源项的字节数组
     * @param itemPath 资源相对路径
     * @return 资源项字节数组
     */
    default byte[] getItemBytes(String itemPath) {
        // The stream from getItemStream is fully read into memory and then closed; an IOException
        // from reading or closing is rethrown unchecked with the item path.
        try (InputStream inputStream = this.getItemStream(itemPath)) {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(String.format("获取资源文件字节码错误：%s", itemPath), e);
        }
    }

    /**
     * 移除指定资源项
     * @param itemPath 资源相对路径
     */
    void removeItem(String itemPath);

    /**
     * 写入指定资源项
     * @param itemPath 资源相对路径
     * @param inputStream 要写入的输入流
     */
    default void putItem(String itemPath, InputStream inputStream) {
        // A null stream is rejected before anything is written. The caller's stream is read to its
        // end but not closed here, and the bytes go to the byte-array overload.
        if (inputStream == null) {
            throw new IllegalArgumentException("资源文件输入流不允许为空");
        }
        try {
            this.putItem(itemPath, IOUtils.toByteArray(inputStream));
        } catch (IOException e) {
            throw new RuntimeException(String.format("写入资源文件错误%s", itemPath), e);
        }
    }

    /**
     * 写入指定资源项
     * @param itemPath 资源相对路径
     * @param bytes 要写入的字节码
     */
    void putItem(String itemPath, byte[] bytes);

    /**
     * 复制资源项到目标路径
     * @param itemPath 资源相对路径
     * @param toItemPath 目标资源项相对路径
     */
    void copyItem(String itemPath, String toItemPath);

    /**
     * 移动资源项到目标路径
     * @param itemPath 资源相对路径
     * @param toItemPath 目标资源项相对路径
     */
    void moveItem(String itemPath, String toItemPath);

    /**
     * 判断资源项是否存在
     * @param itemPath 资源相对路径
     * @return 是否存在
     */
    boolean exists(String itemPath);

    /**
     * 注册内置对象
     */
    static void registerObjects() {
        // Once the server is started this returns without changing the registered instance, so
        // selection happens only during startup.
        if (ServerStat.getStat().isStarted()) {
            return;
        }
        DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
        if (environment == null) {
            throw new ERPException("DravedorEnvironment未注册");
        }
        ResourceManager resourceManager = null;
        ConfigurationSection resourceConfigurationSection = environment.getConfiguration().getSection("resource-configuration");
        // A missing "resource-configuration" section or a blank store property falls back to the
        // file-system store.
        if (resourceConfigurationSection == null || StringUtils.isBlank(resourceConfigurationSection.getProperty("dravedor.framework.resource.store"))) {
            resourceManager = new ResourceManagerFileSystemImpl();
        } else {
            String resourceStore = resourceConfigurationSection.getProperty("dravedor.framework.resource.store");
            // Matching is exact and case-sensitive: only "FileSystem" and "MinIO" are accepted,
            // and any other value stops startup with an ERPException naming it.
            if ("FileSystem".equals(resourceStore)) {
                resourceManager = new ResourceManagerFileSystemImpl();
            } else if ("MinIO".equals(resourceStore)) {
                resourceManager = new ResourceManagerMinIOImpl();
            } else {
                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的资源管理存储方式：%s", resourceStore));
            }
        }

        // The chosen instance is registered under the interface type, so callers fetch it from
        // ObjectContainer by ResourceManager.class.
        ObjectContainer.registerInstance(ResourceManager.class, resourceManager);
    }
}
