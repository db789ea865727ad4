package dravedor.erp.framework.fastjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONException;

import dravedor.erp.framework.core.Command;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class FastJsonUtilsTest {

	public static class CustomerArg {
		public String code;
		public int level;
		public BigDecimal creditLimit;
	}

	@Test
	public void registeredSerializersFormatDatesNullsAndDecimals() {
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("date", java.sql.Date.valueOf("2026-12-10"));
		values.put("dateNull", SysDateHelper.dateNull());
		values.put("timeNull", SysTimeHelper.timeNull());
		values.put("amount", new BigDecimal("1E+3"));
		assertEquals("{\"date\":\"2026-12-10\",\"dateNull\":\"\",\"timeNull\":\"\",\"amount\":\"1000\"}",
				FastJsonUtils.toJSONString(values));
		// 上下文类加载器可见的Bean也不由ASM序列化器绕过已注册的序列化器
		CustomerArg customer = new CustomerArg();
		customer.creditLimit = new BigDecimal("2.5E+3");
		assertTrue(FastJsonUtils.toJSONString(customer).contains("\"creditLimit\":\"2500\""));
	}

	@Test
	public void commandArgumentTakesTheTypeNamedByRemoteClass() {
		String request = "{\"className\":\"dravedor.erp.gotmodel.services.JobService\",\"methodName\":\"execute\","
				+ "\"argValue\":[{\"remoteClass\":\"" + CustomerArg.class.getName() + "\",\"code\":\"C001\",\"level\":2},"
				+ "{\"remoteClass\":\"java.util.HashMap\",\"code\":\"C002\"}]}";
		Command command = FastJsonUtils.parseObject(request, Command.class);

		CustomerArg customer = (CustomerArg) command.argValue.get(0);
		assertEquals("C001", customer.code);
		assertEquals(2, customer.level);
		assertTrue(command.argValue.get(1) instanceof Map);
		assertEquals("C002", ((Map<?, ?>) command.argValue.get(1)).get("code"));
	}

	@Test(expected = JSONException.class)
	public void remoteClassOutsideTheProductIsRefused() {
		FastJsonUtils.parseObject("{\"argValue\":[{\"remoteClass\":\"java.awt.Point\",\"x\":1,\"y\":2}]}", Command.class);
	}
}
