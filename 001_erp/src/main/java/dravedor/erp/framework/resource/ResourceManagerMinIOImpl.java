package dravedor.erp.framework.resource;

import java.io.InputStream;
import java.util.Collection;

/**
 * 基于MinIO的资源文件管理
 */
class ResourceManagerMinIOImpl implements ResourceManager {

	ResourceManagerMinIOImpl() {
	}

	@Override
	public Collection<ResourceItem> listItems(String dir, boolean onlyLeaf) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public InputStream getItemStream(String itemPath) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void removeItem(String itemPath) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void putItem(String itemPath, byte[] bytes) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void copyItem(String itemPath, String toItemPath) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public void moveItem(String itemPath, String toItemPath) {
		throw new UnsupportedOperationException("尚未实现");
	}

	@Override
	public boolean exists(String itemPath) {
		throw new UnsupportedOperationException("尚未实现");
	}
}
