/*
 * Carries one remote method call: target class and method, instance, and parallel lists of
 * argument types and values. It also sorts the call into login, logout, data-area lookup, client
 * logging or business call.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.services.UserSessionService;

import java.util.ArrayList;
import java.util.List;

public class Command {
	public String requestUUID;
	public String classType;
	public String className;
	public String instanceType;
	public String instanceId;
	public String methodName;
	public List<String> argType;
	public List<Object> argValue;
	public String returnType;
	public Object instance;
	
	/**
	 * Checks run in order and compare exact class and method names; any other pair, including a
	 * null className, falls through to BizCall.
	 */
	public CommandType getCommandType(){
		if(UserSessionService.class.getName().equals(this.className) && ("login".equals(this.methodName) || "loginByToken".equals(this.methodName) || "loginByCode".equals(this.methodName))){
			return CommandType.Login;
		}else if("dravedor.erp.framework.services.UserSessionService".equals(this.className) && "logout".equals(this.methodName)){
			return CommandType.Logout;
		}else if("dravedor.erp.framework.services.DataAreaService".equals(this.className) && "getDataAreas".equals(this.methodName)){
			return CommandType.GetDataAreas;
		}else if("dravedor.erp.framework.services.ClientLoggingService".equals(this.className)){
			return CommandType.ClientLogging;
		}
		return CommandType.BizCall;
	}
	
	public Command appendArg(Object value){
		if(argType==null){
			argType = new ArrayList<String>();
		}
		if(argValue==null){
			argValue = new ArrayList<Object>();
		}
		// Records the type as "String" whatever the value's class; the two-argument overload takes
		// another type. Both lists grow together, so index i of argType describes index i of
		// argValue.
		argType.add("String");
		argValue.add(value);
		return this;
	}
	public Command appendArg(Object value, String type){
		if(argType==null){
			argType = new ArrayList<String>();
		}
		if(argValue==null){
			argValue = new ArrayList<Object>();
		}
		argType.add(type);
		argValue.add(value);
		return this;
	}
	
}
