/*
 * Static entry points that wrap login, token login, code login and logout requests as Command
 * objects. Each one passes its Command to ServiceDispatcher.callWithCommand, which targets
 * UserSessionService. Each method sets classType "service", the target class and method, parallel
 * lists of argument type names and values, and a returnType label. The dispatcher's result is then
 * cast to UserSession or to the caller's type T. The callback overloads add the LoginCallback as
 * an argument and declare returnType "Object". Their cast to T is unchecked, so a type mismatch
 * shows up as ClassCastException where the caller uses the value.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.Command;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.services.UserSessionService;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * 登录辅助类
 */
public class LoginHelper {
    /**
     * 登录（用户名、密码）
     *
     * @param userId     用户名
     * @param password   密码
     * @param clientInfo 客户端信息
     * @param dataArea  登录后，切换DataArea
     * @return 返回用户会话对象
     */
    public static UserSession login(String userId, String password, Object clientInfo, String dataArea) {
        // argType and argValue are parallel lists: entry i of argType names the type of entry i of
        // argValue, so both need the same length and order, four entries each here.
        Command command = new Command();
        command.classType = "service";
        command.className = "dravedor.erp.framework.services.UserSessionService";
        command.methodName = "login";
        ArrayList<String> argType = new ArrayList<>();
        argType.add("String");
        argType.add("String");
        argType.add("Object");
        argType.add("String");
        command.argType = argType;
        ArrayList<Object> argValue = new ArrayList<>();
        argValue.add(userId);
        argValue.add(password);
        argValue.add(clientInfo);
        argValue.add(dataArea);
        command.argValue = argValue;
        command.returnType = "UserSession";
        return (UserSession) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * 登录（用户名、密码）
     *
     * @param userId        用户名
     * @param password      密码
     * @param clientInfo    客户端信息
     * @param dataArea     登录后，切换DataArea
     * @param loginCallback 登录回调函数
     * @return 返回自定义类型对象
     */
    public static <T> T login(String userId, String password, Object clientInfo, String dataArea, LoginCallback<T> loginCallback) {
        Command command = new Command();
        command.classType = "service";
        command.className = "dravedor.erp.framework.services.UserSessionService";
        command.methodName = "login";
        ArrayList<String> argType = new ArrayList<>();
        argType.add("String");
        argType.add("String");
        argType.add("Object");
        // The callback's type is given as a fully qualified name while plain arguments use short
        // names such as "String"; the callback comes fourth, ahead of dataArea.
        argType.add("dravedor.erp.framework.security.LoginCallback");
        argType.add("String");
        command.argType = argType;
        ArrayList<Object> argValue = new ArrayList<>();
        argValue.add(userId);
        argValue.add(password);
        argValue.add(clientInfo);
        argValue.add(loginCallback);
        argValue.add(dataArea);
        command.argValue = argValue;
        command.returnType = "Object";
        // Unchecked cast to the caller's T.
        return (T) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * Token登录
     *
     * @param token 认证Token
     * @param clientInfo 客户端信息
     * @param dataArea  登录后，切换DataArea
     * @return 返回用户会话对象
     */
    public static UserSession loginByToken(String token, Object clientInfo, String dataArea) {
        Command command = new Command();
        command.classType = "service";
        command.className = "dravedor.erp.framework.services.UserSessionService";
        // The token variant sends three arguments: token, clientInfo and dataArea.
        command.methodName = "loginByToken";
        ArrayList<String> argType = new ArrayList<>();
        argType.add("String");
        argType.add("Object");
        argType.add("String");
        command.argType = argType;
        ArrayList<Object> argValue = new ArrayList<>();
        argValue.add(token);
        argValue.add(clientInfo);
        argValue.add(dataArea);
        command.argValue = argValue;
        command.returnType = "UserSession";
        return (UserSession) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * Token登录
     *
     * @param token        认证Token
     * @param clientInfo   客户端信息
     * @param dataArea    登录后，切换DataArea
     * @param loginCallback 登录回调函数
     * @return 返回自定义类型对象
     */
    public static <T> T loginByToken(String token, Object clientInfo, String dataArea, LoginCallback<T> loginCallback) {
        Command command = new Command();
        command.classType = "service";
        command.className = "dravedor.erp.framework.services.UserSessionService";
        command.methodName = "loginByToken";
        ArrayList<String> argType = new ArrayList<>();
        argType.add("String");
        argType.add("Object");
        // The callback is third here, between clientInfo and dataArea, and the value list follows
        // the same order.
        argType.add("dravedor.erp.framework.security.LoginCallback");
        argType.add("String");
        command.argType = argType;
        ArrayList<Object> argValue = new ArrayList<>();
        argValue.add(token);
        argValue.add(clientInfo);
        argValue.add(loginCallback);
        argValue.add(dataArea);
        command.argValue = argValue;
        command.returnType = "Object";
        return (T) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * 认证码认证
     *
     * @param code 用户端认证码
     * @param userIdFunction 用户Id获取函数，根据传入的认证码获取该认证码对应的用户Id
     */
    public static void loginByCode(String code, Function<String, String> userIdFunction) {
        // The type names here come from Class.getName(), for example "java.lang.String" and
        // "java.util.function.Function", not the short names used above.
        Command command = new Command();
        command.classType = "service";
        command.className = UserSessionService.class.getName();
        command.methodName = "loginByCode";
        ArrayList<String> argType = new ArrayList<>();
        argType.add(String.class.getName());
        argType.add(Function.class.getName());
        command.argType = argType;
        ArrayList<Object> argValue = new ArrayList<>();
        argValue.add(code);
        argValue.add(userIdFunction);
        command.argValue = argValue;
        command.returnType = "UserSession";
        // The result is discarded even though returnType says "UserSession".
        ServiceDispatcher.callWithCommand(command);
    }

    /**
     * 认证码认证
     *
     * @param code            用户端认证码
     * @param userIdFunction   用户Id获取函数，根据传入的认证码获取该认证码对应的用户Id
     * @param loginCallback 登录回调函数
     * @return 返回自定义类型对象
     */
    public static <T> T loginByCode(String code, Function<String, String> userIdFunction, LoginCallback<T> loginCallback) {
        Command command = new Command();
        command.classType = "service";
        command.className = UserSessionService.class.getName();
        command.methodName = "loginByCode";
        ArrayList<String> argType = new ArrayList<>();
        argType.add(String.class.getName());
        argType.add(Function.class.getName());
        argType.add(LoginCallback.class.getName());
        command.argType = argType;
        ArrayList<Object> argValue = new ArrayList<>();
        argValue.add(code);
        argValue.add(userIdFunction);
        argValue.add(loginCallback);
        command.argValue = argValue;
        command.returnType = "Object";
        // Unchecked cast to the caller's T, as in the other callback overloads.
        return (T) ServiceDispatcher.callWithCommand(command);
    }

    /**
     * 注销
     */
    public static void logout() {
        // No argType or argValue is set, so both keep whatever Command starts with.
        Command command = new Command();
        command.classType = "service";
        command.className = "dravedor.erp.framework.services.UserSessionService";
        command.methodName = "logout";
        command.returnType = "void";
        ServiceDispatcher.callWithCommand(command);
    }
}
