package dravedor.erp.gotmodel.services;

import java.util.List;
import java.util.Map;

/**
 * Job服务
 */
public interface JobService {

	List<Map<String, String>> jobs();

	Map<String, Object> jobDeclaration(String jobName);

	Object execute(String jobName, String argType, Object argValue);

	Object executeDynamicJob(String jobCode);
}
