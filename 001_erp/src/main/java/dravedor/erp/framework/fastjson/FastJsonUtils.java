/*
 * Parsing goes through DravedorParserConfig, so Object-typed values are read by the
 * remoteClass-aware deserializer. Serializing uses one shared SerializeConfig built in the static
 * block. That config writes SQL dates, times and timestamps as formatted strings, BigDecimal as
 * plain strings and the date/time null values as empty strings.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;

/**
 * FastJson工具类
 *
 */
public final class FastJsonUtils {

	// private constants
	
	private final static DravedorParserConfig parserConfig = new DravedorParserConfig();
	
	private final static SerializeConfig serializeConfig = new SerializeConfig();
	static {
		// With ASM off, fastjson uses its reflection-based serializers instead of generated
		// classes.
		serializeConfig.setAsmEnable(false);
		serializeConfig.put(java.sql.Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd")); 
		serializeConfig.put(java.sql.Time.class, new SimpleDateFormatSerializer("HH:mm:ss")); 
		serializeConfig.put(java.sql.Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss")); 
		
		serializeConfig.put(BigDecimal.class, new DecimalSerializer());
		
		// 日期空值 序列化
		serializeConfig.put(SysDateHelper.dateNull().getClass(), new DateTimeNullSerializer());	
		// Keyed by each null value's runtime class, so every instance of that class is written as
		// "".
		serializeConfig.put(SysTimeHelper.timeNull().getClass(), new DateTimeNullSerializer());	
		serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(), new DateTimeNullSerializer());	
	}
	
	// public static methods
	
	public static <T> T parseObject(String jsonText, Class<T> type) {
		return JSONObject.parseObject(jsonText, type, parserConfig);
	}
	
	public static String toJSONString(Object object) {
		// A shared object is written in full each time it appears, and an object that contains
		// itself is not caught.
		SerializerFeature[] features = {SerializerFeature.DisableCircularReferenceDetect, 	// 禁止循环引用检测
										SerializerFeature.WriteMapNullValue};				// 输出值为null的字段
		
		return JSONObject.toJSONString(object, serializeConfig, features);
	}
	
	public static String toJSONString(Object object, SerializeFilter[] serializeFilters) {
		// This overload applies the filters but none of the features above.
		return JSONObject.toJSONString(object, serializeConfig, serializeFilters);
	}
}
