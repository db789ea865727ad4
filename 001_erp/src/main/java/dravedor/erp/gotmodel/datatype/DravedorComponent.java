package dravedor.erp.gotmodel.datatype;

/**
 * 组件类型DataType值对象的基类
 */
public abstract class DravedorComponent {
}
