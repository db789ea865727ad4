package dravedor.erp.gotmodel.query;

/**
 * 与上层表的关系：1-1或1-N
 */
public enum QueryRelation1N {
	OneToOne, OneToMany
}
