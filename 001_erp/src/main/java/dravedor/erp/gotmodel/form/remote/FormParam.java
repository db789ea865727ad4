package dravedor.erp.gotmodel.form.remote;

/**
 * 窗体参数
 */
public class FormParam {
}
