package dravedor.erp.gotmodel.cls;

/**
 * 层中Classes实体类的基类
 */
public abstract class DravedorClass {
}
