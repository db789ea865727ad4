/*
 * Deserializes values declared as Object by reading a type name at the start of the JSON object
 * and then handing off to JavaObjectDeserializer. It first tries a "0" field holding a java.util
 * name, then a "remoteClass" field. A Map or HashMap name goes to MapDeserializer; any other name
 * is loaded through the thread's context class loader. The lexer's non-public bp and ch fields are
 * read and written by reflection to rewind or reposition it, so the base deserializer still sees a
 * well-formed object.
 */
package dravedor.erp.framework.fastjson;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexerBase;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.JavaObjectDeserializer;
import com.alibaba.fastjson.parser.deserializer.MapDeserializer;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import dravedor.erp.framework.core.LayerAppClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DravedorObjectDeserializer extends JavaObjectDeserializer {
	
	private static final ParameterizedType TYPE_MAP_PARAMETER = new ParameterizedTypeImpl(new Type[]{String.class, Object.class}, null, Map.class);
  
	@Override
	@SuppressWarnings("unchecked")
	public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        
		JSONLexerBase lexer = (JSONLexerBase)parser.lexer;
        lexer.skipWhitespace();

        String field = "\"remoteClass\":";
        char ch = ' ';
        // Saved lexer position and current character; bp stays -1 if reflection fails, and that
        // turns off the rewind below.
        int bp = -1;
        // 记录词法分析器当前位置，以便匹配失败时恢复
        if (lexer instanceof JSONLexerBase) {
            try {
				bp = ((Integer)getFieldValue("bp", lexer)).intValue();
				ch = ((Character)getFieldValue("ch", lexer)).charValue();
 			} catch (Exception exc) {
 			}
        }

        // A "0" field whose value starts with java.util. selects the type; any other value resets
        // the lexer to the saved position, so the remoteClass check starts from the same place.
        if (lexer.matchField("\"0\":".toCharArray())) {
        	try {
        		String remoteClass = lexer.stringVal();
        		if (StringUtils.isNotBlank(remoteClass) && remoteClass.startsWith("java.util.")) {
        			if ("java.util.Map".equals(remoteClass) || "java.util.HashMap".equals(remoteClass)) {
		                lexer.setToken(JSONToken.LBRACE);
		                return (T)MapDeserializer.instance.deserialze(parser, TYPE_MAP_PARAMETER, fieldName);
		            } else {
		                type = Thread.currentThread().getContextClassLoader().loadClass(remoteClass);
		                lexer.nextToken();
		            }
        		} else if (bp != -1) {
        			setFieldValue("bp", bp, lexer);
        			setFieldValue("ch", ch, lexer);
        		}
        	} catch (Exception exc) {
        	}
        }
        
        if (lexer.matchField(field.toCharArray())) {
        	try {
	            String remoteClass = lexer.stringVal();
	            if (StringUtils.isNotBlank(remoteClass)) {
		            if ("java.util.Map".equals(remoteClass) || "java.util.HashMap".equals(remoteClass)) {
		                lexer.setToken(JSONToken.LBRACE);
		                return (T)MapDeserializer.instance.deserialze(parser, TYPE_MAP_PARAMETER, fieldName);
		            } else {
		                // Only names under dravedor.erp. or classes whose loader is a
		                // LayerAppClassLoader are accepted; a name that fails to load also ends in
		                // the JSONException below.
		                type = Thread.currentThread().getContextClassLoader().loadClass(remoteClass);
		                // 只允许反序列化为框架、层及应用自身的类型
		                if (!remoteClass.startsWith("dravedor.erp.") && !(((Class<?>)type).getClassLoader() instanceof LayerAppClassLoader)) {
		                	throw new JSONException(String.format("不允许的remoteClass：%s", remoteClass));
		                }
		                lexer.nextToken();
		                
		                // The lexer now holds the token after the type name; each case rewrites it
		                // so that the base deserializer opens a container at this point.
		                if (lexer.token() == JSONToken.COMMA) {
		                	// {"remoteClass":"xxx",xxx}  
	                        lexer.setToken(JSONToken.LBRACE);
		                } else if (lexer.token() == JSONToken.RBRACE) {
		                	// {"remoteClass":"xxx"}
		                	
		                    bp = ((Integer)getFieldValue("bp", lexer)).intValue();
                			// Step back one character so the closing brace is read again; with the
                			// token set to LBRACE, {"remoteClass":"dravedor.erp.X"} then reads
                			// like {}.
                			setFieldValue("bp", bp - 1, lexer);
                			setFieldValue("ch", '}', lexer);
                			
	                		lexer.setToken(JSONToken.LBRACE);
		                } else if (lexer.token() == JSONToken.RBRACKET) {
		                	// {"remoteClass":"xxx"]  若包含在数组中
		                	
		                    bp = ((Integer)getFieldValue("bp", lexer)).intValue();
                			// The same rewind for ']', with the token set to LBRACKET.
                			setFieldValue("bp", bp - 1, lexer);
                			setFieldValue("ch", ']', lexer);
                			
	                		lexer.setToken(JSONToken.LBRACKET);
		                }
		            }
	            }
			} catch (Exception exc) {
				// Every failure in this branch is wrapped, the rejected type included, and keeps
				// the original message.
				throw new JSONException("remoteClass解析错误：" + exc.getMessage(), exc);
			}
    	}

        // type is the loaded class when a type field matched, and otherwise the declared type.
        return super.deserialze(parser, type, fieldName);
    }

	/**
	 * Both helpers look up JSONLexerBase fields by name, so they throw if a field is missing or
	 * holds a value of another type.
	 */
	private Object getFieldValue(String fieldName, Object obj) throws Exception {
    	Field field = JSONLexerBase.class.getDeclaredField(fieldName);
    	field.setAccessible(true);
    	return field.get(obj);
	}
	
    private void setFieldValue(String fieldName, Object value, Object obj) throws Exception {
    	Field field = JSONLexerBase.class.getDeclaredField(fieldName);
    	field.setAccessible(true);
    	field.set(obj, value);
	}
}
