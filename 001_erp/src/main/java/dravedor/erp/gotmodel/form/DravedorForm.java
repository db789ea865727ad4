package dravedor.erp.gotmodel.form;

/**
 * 表单类的基类
 */
public abstract class DravedorForm {
}
