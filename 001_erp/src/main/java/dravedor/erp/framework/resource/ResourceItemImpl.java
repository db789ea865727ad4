package dravedor.erp.framework.resource;

/**
 * 资源项实现类
 */
class ResourceItemImpl implements ResourceItem {

	/** 资源相对路径 */
	private final String path;
	/** 资源大小 */
	private final long size;
	/** 最后修改时间 */
	private final long lastModified;

	ResourceItemImpl(String path, long size, long lastModified) {
		this.path = path;
		this.size = size;
		this.lastModified = lastModified;
	}

	@Override
	public String getName() {
		int index = path.lastIndexOf('/');
		return index < 0 ? path : path.substring(index + 1);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public long size() {
		return size;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}
}
