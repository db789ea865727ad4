package dravedor.erp.gotmodel.imex;

/**
 * 导入变量定义
 */
public class ImportVarDefination {
}
