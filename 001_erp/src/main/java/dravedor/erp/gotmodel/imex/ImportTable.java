/*
 * Base for describing how rows are imported into one record class. A subclass sets label, sheet,
 * modes, fields and variables inside init(), which the constructor calls. Callers read those
 * settings through the getters and can call the hook methods for each row; the defaults accept
 * every row and leave values unchanged.
 */
package dravedor.erp.gotmodel.imex;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.FormParam;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 导入表定义，子类设定导入参数以实现数据的导入
 */
public abstract class ImportTable {

	protected String label = "";

	protected boolean active = false;

	/** 作为按钮是否显示 **/
	protected boolean visible = false;

	protected String sheetName = null;
	protected boolean hasHeader = false;
	protected ImportMode importMode = ImportMode.Append;
	protected ImportRowType rowType = ImportRowType.DravedorRecord;
	protected ImportWriteMode writeMode = ImportWriteMode.Save;

	// 用于获取导入表的实体名称
	public Class<? extends DravedorRecord> tableClass = null;

	/**
	 * The live list is returned by getImportFields, so callers share it and can change it;
	 * getIdentityImportFields copies a filtered view of it.
	 */
	protected final List<ImportField> fields = new ArrayList<ImportField>();

	protected final List<ImportVarDefination> variableDefinations = new ArrayList<ImportVarDefination>();

	protected final Map<String, Object> variableValues = new HashMap<String, Object>();

	protected FormParam formParam = null;

	protected boolean alertInfo = true;

	protected boolean autoCloseForm = false;

	/**
	 * @description 导入事务作用域，可能是GLOBAL作用域或ROW作用域
	 */
	protected TransactionScope transactionScope = TransactionScope.Global;

	/*
	 * @description 是否检验外键
	 */
	protected boolean validateDataRef = true;

	/**
	 * init() runs before subclass field initializers, so a value init() stores in a subclass field
	 * that has its own initializer is then overwritten by that initializer.
	 */
	public ImportTable() {
		init();
	}

	/**
	 * 子类实现init()方法以设定导入表参数
	 */
	protected abstract void init();

	/**
	 * @description 在设定变量和字段的值之前转换一些变量或字段，便于分配其他相关的字段属性
	 */
	protected void convertVars() {
	}

	/**
	 * @description 转换字段值
	 * @param importField
	 *            当前转换的字段
	 * @param object
	 *            当前字段值
	 * @return 默认原样返回，子类可根据需要对返回的结果进行转换
	 */
	public Object convertField(ImportField importField, Object object) {
		// By default the value comes back unchanged, null included.
		return object;
	}

	/**
	 * @description 转换数据行, 在导入变量等赋值之后, 实际进行导入行的产生之前,可以进行收尾工作,如附加字段等
	 */
	public void convert(DravedorRecord rowObj) {
	}

	/**
	 * @description 转换数据行, 在导入变量等赋值之后, 实际进行导入行的产生之前,可以进行收尾工作
	 */
	public void convert(Map<String, Object> rowMap) {
	}

	/**
	 * 子类表可以通过参数判定数据行是否导入,默认为要导入数据下,可以去除某些行
	 * 
	 * @param record
	 * @return
	 */
	public boolean isImport(DravedorRecord record) {
		// By default every row is kept.
		return true;
	}

	public boolean isImport(Map<String, Object> rowMap) {
		return true;
	}

	/**
	 * @description 进行导入
	 */
	protected void doImport(Map<String, Object> row) {
	}

	public String getImportLable() {
		return label;
	}

	public String getSheetName() {
		return this.sheetName;
	}

	public ImportMode getImportMode() {
		return this.importMode;
	}

	public ImportRowType getRowType() {
		return this.rowType;
	}

	public ImportWriteMode getWriteMode() {
		return this.writeMode;
	}

	public String getImportTableName() {
		// The entity name is resolved from tableClass through the layered entity manager, so
		// tableClass must be set in init() first.
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
	}

	public List<ImportField> getImportFields() {
		return fields;
	}

	/**
	 * Builds a new list on each call holding, in field order, only the fields flagged as identity;
	 * the list is empty when there are none.
	 */
	public List<ImportField> getIdentityImportFields() {
		List<ImportField> identityImportFields = new ArrayList<ImportField>();
		for (ImportField importField : fields) {
			if (importField.getIdentity()) {
				identityImportFields.add(importField);
			}
		}
		return identityImportFields;
	}

	public List<ImportVarDefination> getImportVariables() {
		return variableDefinations;
	}

	public boolean getActive() {
		return active;
	}

	public String getLabel() {
		return label;
	}

	public boolean getVisible() {
		return visible;
	}

	public boolean hasHeader() {
		return hasHeader;
	}

	/**
	 * True once at least one variable definition has been added.
	 */
	public final boolean hasVariables() {
		if (variableDefinations.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * @description 设定窗体参数
	 * @param param
	 */
	public void setFormParam(FormParam param) {
		this.formParam = param;
	}

	/**
	 * Returns null by default; subclasses can override it.
	 */
	protected CommandResult getCommandResult() {
		return null;
	}

}
