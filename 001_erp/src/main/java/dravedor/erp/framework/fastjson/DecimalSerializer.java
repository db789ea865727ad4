/*
 * Writes BigDecimal values as quoted strings, so the JSON carries them as text rather than as
 * numbers.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * java.math.BigDecimal 转 字符串 序列化
 *
 */
public class DecimalSerializer implements ObjectSerializer {

	@Override
	public void write(JSONSerializer serializer, Object value, Object fieldName,
			Type fieldType, int features) throws IOException {
		SerializeWriter out = serializer.getWriter();
		// toPlainString never uses exponent notation: 1E+3 is written as "1000" with the quotes; a
		// value that is not a BigDecimal fails the cast.
		out.write("\"" + ((BigDecimal)value).toPlainString() + "\"");
	}
}
