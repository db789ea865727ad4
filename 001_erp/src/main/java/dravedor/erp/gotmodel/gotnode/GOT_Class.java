package dravedor.erp.gotmodel.gotnode;

/**
 * GOT Classes实体
 */
public class GOT_Class extends GOT_Entity {
}
