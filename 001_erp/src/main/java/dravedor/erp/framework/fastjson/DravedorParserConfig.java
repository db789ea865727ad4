/*
 * Parser configuration that sends each deserializer lookup for the Object type to one
 * DravedorObjectDeserializer and leaves every other type to ParserConfig.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

public class DravedorParserConfig extends ParserConfig {
    /**
     * Created once per config and returned for each Object lookup by both overloads.
     */
    private DravedorObjectDeserializer objectDeserializer = new DravedorObjectDeserializer();

    @Override
    public ObjectDeserializer getDeserializer(Class<?> clazz, Type type) {
        if (clazz == Object.class) {
            return objectDeserializer;
        }
        return super.getDeserializer(clazz, type);
    }

    @Override
    public ObjectDeserializer getDeserializer(Type type) {
    	if (type == Object.class) {
    		return objectDeserializer;
    	}
        return super.getDeserializer(type);
    }
}
