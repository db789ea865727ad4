/*
 * Wraps the container's ResourceManager for attachment storage. Each method first rejects a path
 * with a ".." segment, then delegates to the manager. Failures are logged and returned as false or
 * an empty list, except in sizeOfAttachments, which throws. Listing and counting prefix
 * "attachments/" to the path, while delete, rename and create use it as given.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.resource.ResourceItem;
import dravedor.erp.framework.resource.ResourceManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AttachmentServiceImpl implements AttachmentService {
	private static Logger log = Logger.getLogger(AttachmentServiceImpl.class);

	/**
	 * Splits on both slash and backslash, so "a/../b" yields a ".." segment and returns true,
	 * while "a..b" stays false; null gives false.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String part : path.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rejects separators and "..", so the renamed item stays in the source's folder; an empty name
	 * passes.
	 */
	private static boolean isPlainFileName(String fileName) {
		return fileName != null && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
				&& !"..".equals(fileName);
	}

	@Override
	public boolean deleteFile(String path) {
		if (hasParentSegment(path)) {
			log.warn(String.format("附件删除错误：%s", path));
			return false;
		}
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		try{
			// A missing item counts as success, so deleting twice still returns true.
			if (resourceManager.exists(path)){
				resourceManager.removeItem(path);
			}
			return true;
		}catch(Exception e){
			log.warn(String.format("附件删除错误：%s", path), e);
			return false;
		}
	}

	@Override
	public boolean renameFile(String path, String newFileName) {
		// A null new name skips the name check.
		if (hasParentSegment(path) || (newFileName != null && !isPlainFileName(newFileName))) {
			log.warn(String.format("附件重命名失败：%s - > %s", path, newFileName));
			return false;
		}
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		try{
			// Keeps everything up to the last "/", so "x/y/a.txt" with "b.txt" becomes
			// "x/y/b.txt"; with no "/", -1 plus 1 is 0 and the target is just the new name.
			resourceManager.moveItem(path, path.substring(0, path.lastIndexOf("/")+1)+newFileName);
			return true;
		}catch(Exception e){
			log.warn(String.format("附件重命名失败：%s - > %s", path, newFileName), e);
			return false;
		}
	}

	@Override
	public boolean createFile(String path, byte[] fileBytes) {
		if (hasParentSegment(path)) {
			log.warn(String.format("附件创建失败：%s", path));
			return false;
		}
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		try{
			resourceManager.putItem(path, fileBytes);
			return true;
		}catch(Exception e){
			log.warn(String.format("附件创建失败：%s", path), e);
			return false;
		}
	}

	@Override
	public List<String> listAttachments(String path) {
		if (hasParentSegment(path)) {
			log.warn(String.format("获取附件列表失败：%s", path));
			return Collections.emptyList();
		}
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		try{
			// Callers cannot tell a failure from an empty folder, because both return an empty
			// list.
			return resourceManager.listItems("attachments/"+path, false).stream().map(ResourceItem::getName).collect(Collectors.toList());
		}catch(Exception e){
			log.warn(String.format("获取附件列表失败：%s", path), e);
			return Collections.emptyList();
		}
	}

	@Override
	public int sizeOfAttachments(String path) {
		if (hasParentSegment(path)) {
			throw new IllegalArgumentException(path);
		}
		ResourceManager resourceManager = ObjectContainer.getInstance(ResourceManager.class);
		// There is no catch here, so storage errors reach the caller.
		return resourceManager.listItems("attachments/"+path, false).size();
	}

}
