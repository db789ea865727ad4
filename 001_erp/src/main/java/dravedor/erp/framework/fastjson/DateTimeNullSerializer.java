/*
 * Writes the empty JSON string "" in place of any value; FastJsonUtils registers it for the
 * classes of the date, time and date-time null values.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 日期时间空值 序列化为 空字符串
 *
 */
public class DateTimeNullSerializer implements ObjectSerializer {

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName,
			Type fieldType, int features) throws IOException {
		SerializeWriter out = serializer.getWriter();
		out.write("\"\"");
	}
}
