/*
 * Turns one JSON request string into one JSON response string. call parses the request into a
 * Command, runs it through ServiceDispatcher, serializes the result with a shared SerializeConfig
 * and wraps it in a status/msg/result/compress envelope. Results longer than the configured length
 * are compressed with ZipUtil and flagged; shorter ones are spliced in as JSON text. An unparsable
 * request, or any exception from dispatch or serialization, becomes an error envelope instead of
 * propagating. A StackOverflowError raised while writing the final envelope is rethrown as an
 * ERPException.
 */
package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.fastjson.DateTimeNullSerializer;
import dravedor.erp.framework.fastjson.DecimalSerializer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class ServiceControllerImpl implements ServiceController {

    private static final String RESPONSE_STATUS_KEY = "status";

    private static final String RESPONSE_MSG_KEY = "msg";

    private static final String RESPONSE_COMPRESS = "compress";

    private static final String RESPONSE_RESULT_KEY = "result";

    /**
     * Envelope status codes read by the client: 0 is success, 1 is a general error and 2 is a
     * session that is not logged in or has expired; buildErrorResponse also writes a literal 3 for
     * system maintenance.
     */
    private static final int RESPONSE_STATUS_SUCCESS = 0;

    private static final int RESPONSE_STATUS_ERROR = 1;

    private static final int RESPONSE_STATUS_NOLOGIN = 2;

    private static Logger log = Logger.getLogger(ServiceControllerImpl.class);

    @Override
    public String call(String request) {
        log.debug(String.format("客户端请求的request参数为：%s", request));
        // 拼接最终响应字符串结果
        JSONObject response = null;
        // Set only when the serialized result was compressed; then the envelope is built as a
        // JSONObject, so the compressed value is serialized as a field rather than spliced in raw.
        boolean compress = false;
        // 标识是否是一个异常错误的响应数据
        boolean errResponse = false;
        // 请求对象
        Command cmd = null;
        // The same cached config serializes both the result and the envelope, so dates, decimals
        // and null placeholders are written the same way in both.
        SerializeConfig sc=getSerializeConfig();
        // 响应对象
        Object result = null;
        try {
            try {
                // A parse failure is only logged; cmd stays null and the next check turns it into
                // an error envelope rather than an exception.
                cmd = JSONUtils.parseObject(request, Command.class);
            } catch (Exception e) {
                log.warn(String.format("客户端请求报文解析错误：%s",request), e);
                // 继续处理
            }
            if (cmd == null) {
                response =
                        buildErrorResponse("客户端传入的request数据结构不符合通信规范！");
                errResponse = true;
            } else {
                result = ServiceDispatcher.callWithCommand(cmd);
                if (result != null) {
                    // Circular reference detection is off, so repeated objects are written in full
                    // rather than as $ref markers, and a true cycle recurses without end;
                    // WriteMapNullValue keeps null fields as explicit nulls.
                    String resultstr = JSON.toJSONString(result, sc,
                            SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
                    //过长进行压缩
                    int len = FrameworkEnvironment.getJsoncompressLength();
                    // A length of zero or less turns compression off; with 1000, a 1500-character
                    // result is compressed and flagged, while an 800-character one stays as text.
                    if (len > 0) {
                        if (resultstr.length() > len) {
                            result = ZipUtil.compress(resultstr);
                            compress = true;
                        } else {
                            result = resultstr;
                        }
                    } else {
                        result = resultstr;
                    }
                    
                } else  {
                    // A null result is sent as empty JSON object text, which then takes the String
                    // path below.
                    result = "{}";
                }
            }
        } catch (Exception e) {
            // Any exception from dispatch, serialization or compression replaces the reply with an
            // error envelope; errResponse marks that envelope as the one to send.
            response = buildErrorResponse(e);
            errResponse = true;
        }
        //take care for the StackOverflow
        String finalResult=null;
        try {
            // Three outcomes: a compressed success written as a serialized JSONObject,
            // uncompressed JSON text spliced in by hand, or the prepared error envelope.
            if (compress) {
                // 最终响应的值需要压缩
                response = buildSuccessResponse(result, compress);
                finalResult = JSON.toJSONString(response, sc,
                        SerializerFeature.DisableCircularReferenceDetect);
            } 
            else if(result instanceof String)
            {
                finalResult=buildSuccessResponseString((String)result);
            }
            else {
                if (!errResponse) {
                    // Reaching here without an error envelope means result is neither compressed
                    // nor a String, which the code treats as a broken invariant and throws.
                    throw new ERPException(ERPExceptionType.WARN,"数据结果未能压缩 但是JSON转移结果不是String");
                }
                finalResult = JSON.toJSONString(response, sc,
                        SerializerFeature.DisableCircularReferenceDetect);
            }
        }catch(StackOverflowError e)
        {    
            // Only the writing of the final envelope is guarded here; the overflow becomes a
            // warning-level ERPException that carries the error's message.
            throw new ERPException(ERPExceptionType.WARN, "StackOverflowError, 有可能在JSON转译时出现循环引用："+"\n"+e.getMessage());
        }
        log.debug(new StringBuilder("finalResult为:").append(finalResult).toString());
        return finalResult;
    }
       
    /**
     * build a success response string (which result must be a string)
     * @param value
     * @return
     */
    private String buildSuccessResponseString(String value)
    {
        // Builds the envelope text by hand instead of through JSONObject, so the
        // already-serialized result is inserted as raw JSON rather than re-quoted as a string.
        // value must therefore be valid JSON, such as the "{}" used for null results. Fields match
        // buildSuccessResponse with compress set to false.
        StringBuffer sb=new StringBuffer();
        sb.append("{");
        sb.append("\"").append(RESPONSE_STATUS_KEY).append("\"").append(":");
        sb.append(RESPONSE_STATUS_SUCCESS);
        sb.append(",");
        
        sb.append("\"").append(RESPONSE_MSG_KEY).append("\"").append(":");
        sb.append("\"").append("Invoke successfully").append("\"");
        sb.append(",");
        
        sb.append("\"").append(RESPONSE_RESULT_KEY).append("\"").append(":");
        sb.append(value);
        sb.append(",");
        
        sb.append("\"").append(RESPONSE_COMPRESS).append("\"").append(":");
        sb.append(false);
        sb.append("}");
        return sb.toString();

    }

    /**
     * 构造API调用成功应答报文
     * 
     * @param result 返回结果对象
     */
    private JSONObject buildSuccessResponse(Object result,boolean compress) {
        // Called only for compressed results; the compressed value is stored as an ordinary field
        // next to compress set to true.
        JSONObject response = new JSONObject();
        response.put(RESPONSE_STATUS_KEY, RESPONSE_STATUS_SUCCESS);
        response.put(RESPONSE_MSG_KEY, "Invoke successfully");
        response.put(RESPONSE_RESULT_KEY, result);
        response.put(RESPONSE_COMPRESS, compress);
        return response;
    }

    /**
     * 构造API调用失败应答报文
     * 
     * @param e 远程调用生成的异常
     * @return
     */
    private JSONObject buildErrorResponse(Exception e) {
        // A NullPointerException gets a fixed message instead of its own, and a null message
        // becomes empty so the client never sees the text null.
        JSONObject response = new JSONObject();
        // 解析异常信息得到错误信息
        String message =
                (e instanceof NullPointerException) ? "空指针异常" : e.getMessage();
        // 防止错误信息为空导致客户端提示错误信息为null
        message = message == null ? "" : message;
        // 检查是否由于客户端的会话过期引起的异常
        boolean isNoLogin =
                message.contains("用户尚未登录或Session已过期");

        // An ERPException whose error code is SystemMaintenance gets status 3 whatever its message
        // says; otherwise the session-expiry text inside the message selects status 2, and
        // anything else gets status 1.
        if (e instanceof ERPException && "SystemMaintenance".equals(((ERPException)e).getErrorCode())) {
            // 系统维护
             response.put(RESPONSE_STATUS_KEY, 3);
        }
        else {
            response.put(RESPONSE_STATUS_KEY, (isNoLogin ? RESPONSE_STATUS_NOLOGIN
                    : RESPONSE_STATUS_ERROR));
        }
        // The prefix is always added, so even an empty message yields a non-empty msg field.
        response.put(RESPONSE_MSG_KEY, "Invoke failed: " + message);

        return response;
    }

    /**
     * 构造应答报文
     * 
     * @param errorMsg
     * @return
     */
    private JSONObject buildErrorResponse(String errorMsg) {
        JSONObject response = new JSONObject();
        // Used for unparsable requests; unlike the exception variant, it keeps the message as
        // given, with no prefix, and its status is always 1.
        response.put(RESPONSE_STATUS_KEY, RESPONSE_STATUS_ERROR);
        response.put(RESPONSE_MSG_KEY,errorMsg);
        return response;
    }
    
    /**
     * Once built, it is shared by every call and thread; getSerializeConfig creates it lazily and
     * never rebuilds it.
     */
    private static SerializeConfig serializeConfig=null;
    
    private static synchronized SerializeConfig getSerializeConfig()
    {
        // The method is synchronized, so concurrent first calls create only one config.
        if(serializeConfig==null)
        {
            serializeConfig=new SerializeConfig();
            // ASM serializer generation is switched off, and SQL Date, Time and Timestamp get
            // fixed text patterns.
            serializeConfig.setAsmEnable(false);
            serializeConfig.put(Date.class, new SimpleDateFormatSerializer("yyyy-MM-dd"));
            serializeConfig.put(Time.class, new SimpleDateFormatSerializer("HH:mm:ss"));
            serializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer("yyyy-MM-dd HH:mm:ss"));
            serializeConfig.put(BigDecimal.class, new DecimalSerializer());
            // The classes of the null placeholder values from the date, time and datetime helpers
            // map to DateTimeNullSerializer, so those placeholders bypass the default serializer
            // for their class.
            serializeConfig.put(SysDateHelper.dateNull().getClass(),new DateTimeNullSerializer());
            serializeConfig.put(SysTimeHelper.timeNull().getClass(),new DateTimeNullSerializer());
            serializeConfig.put(SysDateTimeHelper.dateTimeNull().getClass(),new DateTimeNullSerializer());
        }
        return serializeConfig;
    }
}
