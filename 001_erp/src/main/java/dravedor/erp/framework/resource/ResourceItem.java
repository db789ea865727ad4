/*
 * Read-only view of a stored resource: name, path, size, modification time.
 */
package dravedor.erp.framework.resource;

/**
 * @description: 资源项接口
 */
public interface ResourceItem {

    String getName();

    String getPath();

    long size();

    long lastModified();
}
