package dravedor.erp.gotmodel.services;

import java.util.List;

/**
 * 附件服务
 */
public interface AttachmentService {

	List<String> listAttachments(String path);

	int sizeOfAttachments(String path);

	boolean createFile(String path, byte[] fileBytes);

	boolean deleteFile(String path);

	boolean renameFile(String path, String newFileName);
}
