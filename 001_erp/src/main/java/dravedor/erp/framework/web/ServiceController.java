package dravedor.erp.framework.web;

/**
 * 服务调用控制器接口
 */
public interface ServiceController {

	String call(String request);
}
