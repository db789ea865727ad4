package dravedor.erp.gotmodel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.ServerStarter;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobServiceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerStarter starter;

	private static String url;

	private static String token;

	private static String job(String packageName, String name, boolean visible) {
		return String.format("package %1$s; public class %2$s extends dravedor.erp.gotmodel.job.DravedorJob {"
				+ " public boolean visible() { return %3$s; } public String jobDescription() { return \"%2$s描述\"; }"
				+ " public String execute(String arg) { return \"%2$s:\" + arg; } }", packageName, name, visible);
	}

	@BeforeClass
	public static void start() throws Exception {
		starter = new ServerStarter(folder.getRoot());
		FileUtils.copyDirectory(new File("src/test/resources/solution/Solutions"), new File(starter.home, "Project/Solutions"));
		starter.withClass("ent", "dravedor.erp.layers.ent.jobs.SomeJob", job("dravedor.erp.layers.ent.jobs", "SomeJob", true))
				.withClass("ent", "dravedor.erp.layers.ent.jobs.HiddenJob", job("dravedor.erp.layers.ent.jobs", "HiddenJob", false))
				.withClassIn("Project/Solutions/sol/layerclasses", "sol.layers.app.jobs.SolJob", job("sol.layers.app.jobs", "SolJob", true))
				.withClassIn("Project/Solutions/sol/layerclasses", "sol.layers.app.core.Application", "package sol.layers.app.core;"
						+ "public class Application extends dravedor.erp.framework.core.solution.Solution {"
						+ " public void registerObjects() { } public void initialize() { } public void destroy() { } }");
		url = starter.startTomcat(() -> {
		}) + "/ServiceController";
		token = post("{\"classType\":\"service\",\"className\":\"dravedor.erp.framework.services.UserSessionService\",\"methodName\":\"login\","
				+ "\"argType\":[\"String\",\"String\",\"Object\",\"String\"],\"argValue\":[\"admin\",\"admin123\",{},\"dynamic\"]}")
				.getJSONObject("result").getString("userSessionId");
	}

	@AfterClass
	public static void stop() {
		starter.stop();
	}

	private static JSONObject post(String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
		if (token != null) {
			request.header("X-Access-Token", token);
		}
		return JSON.parseObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	/** 经/ServiceController调用JobService */
	private static JSONObject call(String methodName, String argTypes, Object... argValues) throws Exception {
		return post(String.format("{\"classType\":\"service\",\"className\":\"dravedor.erp.gotmodel.services.JobService\","
				+ "\"methodName\":\"%s\",\"argType\":[%s],\"argValue\":%s}", methodName, argTypes, JSON.toJSONString(argValues)));
	}

	@Test
	public void jobsListsTheVisibleJobsOfLayersAndSolutions() throws Exception {
		JSONObject response = call("jobs", "");
		assertEquals("[ent.SomeJob, sol.app.SolJob]", response.getJSONArray("result").stream()
				.map(job -> ((JSONObject) job).getString("jobName")).collect(Collectors.toList()).toString());
		assertEquals("SomeJob描述", response.getJSONArray("result").getJSONObject(0).getString("jobDescription"));
	}

	@Test
	public void jobDeclarationReportsTheParameterAndReturnTypes() throws Exception {
		JSONObject declaration = call("jobDeclaration", "\"String\"", "sol.app.SolJob").getJSONObject("result");
		assertEquals("String", declaration.getString("paramType"));
		assertEquals("String", declaration.getString("returnType"));
		assertEquals("SolJob描述", declaration.getString("jobDescription"));
	}

	@Test
	public void executeRunsTheJob() throws Exception {
		assertEquals("SomeJob:x", call("execute", "\"String\",\"String\",\"Object\"", "ent.SomeJob", "String", "x").getString("result"));
	}

	@Test
	public void dynamicJobIsCompiledOnceAndRun() throws Exception {
		String code = "package dravedor.erp.layers.ent.jobs; public class CountJob extends dravedor.erp.gotmodel.job.DravedorJob {"
				+ " static int runs; public Object execute() { return ++runs; } }";
		assertEquals(1, call("executeDynamicJob", "\"String\"", code).getIntValue("result"));
		// 相同代码复用已编译的类，类的静态状态保留
		assertEquals(2, call("executeDynamicJob", "\"String\"", code).getIntValue("result"));
	}

	@Test
	public void unloadingTheSolutionDropsItsCompiledDynamicJobs() throws Exception {
		String code = "package sol.layers.app.jobs; public class SolCountJob extends dravedor.erp.gotmodel.job.DravedorJob {"
				+ " static int runs; public Object execute() { return ++runs; } }";
		assertEquals(1, call("executeDynamicJob", "\"String\"", code).getIntValue("result"));
		ApplicationEventHelper.publishApplicationEvent(new SolutionUnLoadingEvent("sol"));
		// 卸载时丢弃了已编译的类，同一代码重新编译
		assertEquals(1, call("executeDynamicJob", "\"String\"", code).getIntValue("result"));
	}

	@Test
	public void dynamicJobOutsideAJobsPackageOrNotAJobIsRefused() throws Exception {
		JSONObject response = call("executeDynamicJob", "\"String\"", "package dravedor.erp.layers.ent.tasks;"
				+ " public class Other extends dravedor.erp.gotmodel.job.DravedorJob { public Object execute() { return 1; } }");
		assertEquals(1, response.getIntValue("status"));
		assertTrue(response.getString("msg").contains("仅支持jobs包文件"));
		response = call("executeDynamicJob", "\"String\"", "package dravedor.erp.layers.ent.jobs; public class Plain { public Object execute() { return 1; } }");
		assertTrue(response.getString("msg").contains("必须继承dravedor.erp.gotmodel.job.DravedorJob"));
	}
}
