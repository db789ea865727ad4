/*
 * Base for query items that each name one field of one table. The caller sets tableId and
 * fieldName, and then init looks the field up in the table metadata and fills in fieldId and
 * fieldType. A dotted name such as Amount.Currency that is not itself a field resolves to the
 * component field Amount, typed as a string. copyFrom lets subclasses clone the shared values.
 * getMappingFieldName turns a namespaced field name into an underscore-and-dollar form.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

/**
 * 查询抽象字段项
 *
 */
public class QueryAbstractItem {

    public String tableId;

    public String fieldId;

    public String fieldName;

    public String aliasName;

    public DravedorDataType fieldType;

    /**
     *
     * 初始化操作
     */
    public void init() {
        String fieldName = null;
        boolean isComponent = false;
        LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
        if (gotEntityManager.isSolutionEntityId(tableId)) {
            fieldName = this.fieldName;
        } else {
            fieldName = this.fieldName;
        }
        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntity(GOT_Table.class,
                tableId);
        GOT_Table.TableField tableField = table.getTableFieldByName(fieldName);
        // If the full name is not a field and contains a dot, the part before the last dot is
        // tried instead, so a.b.c tries a.b; that match counts only when it is a component field.
        if (tableField == null && fieldName.indexOf(".") != -1) {
            tableField = table.getTableFieldByName(fieldName.substring(0, fieldName.lastIndexOf(".")));
            if (tableField != null) {
                if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
                    isComponent = true;
                    // Only the local name changes; this.fieldName keeps the dotted path, and the
                    // error message below reports that original path.
                    fieldName = tableField.getName();
                } else {
                    tableField = null;
                }
            }
        }
        if (tableField == null) {
            throw new ERPException(ERPExceptionType.WARN,
                    String.format("Field不存在:%s.%s", table.getName(), this.fieldName));
        }
        this.fieldId = tableField.getId();
        if (isComponent) {
            this.fieldType = DravedorDataType.TypeString;
        } else {
            this.fieldType = DravedorDataType.getEnum(tableField.getDravedorDataType().getValue());
        }
    }

    /**
     *
     * 复制基类方法
     * 
     * @param source
     */
    protected void copyFrom(QueryAbstractItem source) {
        if (source == null) {
            return;
        }
        this.tableId = source.tableId;
        this.fieldId = source.fieldId;
        this.fieldName = source.fieldName;
        this.fieldType = source.fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * 给字段名加上namespace,即前缀的name
     * 
     * @return
     */
    public String getMappingFieldName() {
        if (GOTDom4jUtils.isNamespaceId(this.fieldId)) {
            // 有命名空间前缀
            String namespace = GOTDom4jUtils.getNamespaceById(this.fieldId);
            // Requires fieldName to begin with the namespace plus one separator character: with
            // namespace a.b and fieldName a.b.Qty, simpleName is Qty and the result is a_b$Qty.
            String simpleName = this.fieldName.substring(namespace.length() + 1);
            return namespace.replace(".", "_") + "$" + simpleName;
        } else {
            return this.fieldName;
        }
    }
}
