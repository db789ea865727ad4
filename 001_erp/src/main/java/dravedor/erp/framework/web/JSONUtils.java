/*
 * Static JSON helpers that pass parsing and serialization, with or without serialize filters,
 * straight to FastJsonUtils and return its result unchanged; the class is abstract and marked
 * deprecated.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.serializer.SerializeFilter;

import dravedor.erp.framework.fastjson.FastJsonUtils;

@Deprecated
public abstract class JSONUtils {

    public static <T> T parseObject(String json, Class<T> type) {
        return FastJsonUtils.parseObject(json, type);
    }

    public static String toJSONString(Object object) {
        return FastJsonUtils.toJSONString(object);
    }

    public static String toJSONString(Object object, SerializeFilter[] serializeFilters) {
        return FastJsonUtils.toJSONString(object, serializeFilters);
    }
}
