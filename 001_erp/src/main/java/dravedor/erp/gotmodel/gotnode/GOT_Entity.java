package dravedor.erp.gotmodel.gotnode;

/**
 * GOT实体的基类
 */
public abstract class GOT_Entity {

	private String id;

	private String name;

	/** 创建层 */
	private String createdLayer;

	/** 最后修改层 */
	private String modifiedLayer;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	public String getModifiedLayer() {
		return modifiedLayer;
	}
}
