package dravedor.erp.framework.resource;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.messages.Item;

/**
 * 基于MinIO（S3协议）的资源文件管理：资源相对路径即存储桶中的对象名。
 * 配置位于Config.xml的resource-configuration段：dravedor.framework.resource.minio.endpoint、access_key、secret_key、bucket
 */
class ResourceManagerMinIOImpl implements ResourceManager {

	private final MinioClient minioClient;

	private final String bucket;

	ResourceManagerMinIOImpl() {
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("resource-configuration");
		this.minioClient = MinioClient.builder().endpoint(section.getProperty("dravedor.framework.resource.minio.endpoint"))
				.credentials(section.getProperty("dravedor.framework.resource.minio.access_key"), section.getProperty("dravedor.framework.resource.minio.secret_key"))
				.build();
		this.bucket = section.getProperty("dravedor.framework.resource.minio.bucket");
	}

	/** MinIO客户端调用 */
	private interface MinioCall<T> {
		T call() throws Exception;
	}

	private static <T> T execute(String path, MinioCall<T> call) {
		try {
			return call.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("MinIO资源操作错误：%s", path), e);
		}
	}

	/** 对象名：去掉开头的"/"，"\"替换为"/" */
	private static String objectName(String path) {
		String name = path.trim().replace("\\", "/");
		return name.startsWith("/") ? name.substring(1) : name;
	}

	@Override
	public Collection<ResourceItem> listItems(String dir, boolean onlyLeaf) {
		String prefix = dir == null || objectName(dir).isEmpty() ? "" : objectName(dir).replaceFirst("/?$", "/");
		return execute(dir, () -> {
			List<ResourceItem> items = new ArrayList<>();
			for (Result<Item> result : minioClient.listObjects(ListObjectsArgs.builder().bucket(bucket).prefix(prefix).recursive(onlyLeaf).build())) {
				Item item = result.get();
				if (!item.isDir()) {
					items.add(new ResourceItemImpl(item.objectName(), item.size(), item.lastModified().toInstant().toEpochMilli()));
				}
			}
			return items;
		});
	}

	@Override
	public InputStream getItemStream(String itemPath) {
		return execute(itemPath, () -> minioClient.getObject(GetObjectArgs.builder().bucket(bucket).object(objectName(itemPath)).build()));
	}

	@Override
	public void removeItem(String itemPath) {
		execute(itemPath, () -> {
			minioClient.removeObject(RemoveObjectArgs.builder().bucket(bucket).object(objectName(itemPath)).build());
			return null;
		});
	}

	@Override
	public void putItem(String itemPath, byte[] bytes) {
		execute(itemPath, () -> minioClient.putObject(PutObjectArgs.builder().bucket(bucket).object(objectName(itemPath))
				.stream(new ByteArrayInputStream(bytes), bytes.length, -1).build()));
	}

	@Override
	public void copyItem(String itemPath, String toItemPath) {
		if (!exists(itemPath)) {
			throw new IllegalArgumentException(String.format("复制资源文件的源资源文件不存在：%s", itemPath));
		}
		if (exists(toItemPath)) {
			throw new IllegalArgumentException(String.format("复制资源文件的目标资源文件已存在：%s", toItemPath));
		}
		execute(itemPath, () -> minioClient.copyObject(CopyObjectArgs.builder().bucket(bucket).object(objectName(toItemPath))
				.source(CopySource.builder().bucket(bucket).object(objectName(itemPath)).build()).build()));
	}

	@Override
	public void moveItem(String itemPath, String toItemPath) {
		copyItem(itemPath, toItemPath);
		removeItem(itemPath);
	}

	@Override
	public boolean exists(String itemPath) {
		return execute(itemPath, () -> {
			try {
				minioClient.statObject(StatObjectArgs.builder().bucket(bucket).object(objectName(itemPath)).build());
				return true;
			} catch (ErrorResponseException e) {
				if ("NoSuchKey".equals(e.errorResponse().code()) || "NotFound".equals(e.errorResponse().code())) {
					return false;
				}
				throw e;
			}
		});
	}
}
