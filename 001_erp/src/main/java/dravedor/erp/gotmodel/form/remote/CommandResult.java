package dravedor.erp.gotmodel.form.remote;

/**
 * 返回客户端的命令结果
 */
public class CommandResult {
}
