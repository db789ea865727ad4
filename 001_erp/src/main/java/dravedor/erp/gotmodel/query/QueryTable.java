/*
 * Builds and holds an in-memory query tree. Each QueryTable is one table node with its own
 * selected fields, where, group-by, order-by, aggregation and relation items, plus child tables in
 * queryJoins that point back to their parent through parentProperty. Items are made by
 * find-or-create helpers: they reuse the first matching item, or else build a new one, set its
 * table id and field name, run init to resolve the field against the table metadata, and append
 * it. Where conditions take their AND/OR connector and left bracket from pending flags that are
 * set beforehand and cleared on use, while right brackets are added afterwards to the last
 * condition. copy clones the whole subtree.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 查询表对象
 *
 */
public class QueryTable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 表Id
     */
    public String tableId;

    /**
     * 表名
     */
    public String tableName;

    /**
     * 表别名
     */
    public String aliasName;

    /**
     * 查询字段项
     */
    public List<QueryField> queryFields = new ArrayList<>();

    /**
     * 范围字段项
     */
    public ArrayList<QueryWhereItem> queryWhere = new ArrayList<>();
    /**
     * 分组字段项
     */
    public ArrayList<QueryGroupByItem> queryGroupBy = new ArrayList<>();
    /**
     * 排序字段项
     */
    public ArrayList<QueryOrderByItem> queryOrderBy = new ArrayList<>();
    /**
     * 聚合字段项
     */
    public ArrayList<QueryAggregationItem> queryAggregation = new ArrayList<>();
    /**
     * 关联表
     */
    public ArrayList<QueryTable> queryJoins = new ArrayList<>();

    /**
     * main表与关联表时会有关联关系
     */
    public ArrayList<QueryRelationItem> queryRelations = new ArrayList<>();

    /**
     * 与上层表的连接方式
     */
    public QueryRelationJoinMode relationJoinMode;

    /**
     * 与上层表是1-1还是1-N关系
     */
    public QueryRelation1N relation1N;

    /**
     * Pending left bracket for the next where condition: addWhereItem_LeftBracket raises it, and
     * createWhereItem(String, QueryWhereStatus) stamps it on the new item and resets it to None.
     */
    private QueryWhereLeftBracket flag_queryWhere_leftBracket = QueryWhereLeftBracket.None;

    /**
     * 表是否为输出表，默认为NO
     */
    public boolean output;

    /**
     * 是否是临时表
     */
    public boolean isTempTable;

    /**
     * 打开/关闭
     */
    public QueryTableStatus status;

    /**
     * 上层表的属性
     */
    public QueryParentProperty parentProperty;

    /**
     * 查找或创建过滤条件项
     * 
     * @param fieldName
     * @param status
     * @param tag       标签
     * @return
     */
    public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus status, String tag) {
        // Matches on name, status and tag together; a null fieldName, status or tag throws
        // NullPointerException in findWhereItem. On a miss, the new item picks up the pending
        // connector and bracket flags.
        QueryWhereItem item = findWhereItem(fieldName, status, tag);
        if (item != null) {
            return item;
        }
        return createWhereItem(fieldName, status, tag);
    }

    /**
     * 查找或创建过滤条件字段
     * 
     * @param fieldName
     * @param status
     * @return
     */
    public QueryWhereItem findOrCreateWhereItem(String fieldName, QueryWhereStatus status) {
        // Reuses only an item with the same status; an item for the same field under another
        // status does not match, so a second item is added for that field.
        QueryWhereItem item = findWhereItem(fieldName, status);
        if (item != null) {
            return item;
        }
        return createWhereItem(fieldName, status);
    }

    /**
     * 查找或创建过滤条件字段
     * 
     * @param fieldName
     * @return
     */
    public QueryWhereItem findOrCreateWhereItem(String fieldName) {
        // Matches by name alone, whatever the status or tag, and returns the first such item in
        // list order; on a miss the new item gets status Open.
        QueryWhereItem item = findWhereItem(fieldName);
        if (item != null) {
            return item;
        }
        return createWhereItem(fieldName);
    }

    /**
     * 查找或创建过滤条件字段
     * 
     * @param fieldName
     * @param tag       标签
     * @return
     */

    public QueryWhereItem findOrCreateWhereItem(String fieldName, String tag) {
        // Matches on name and tag with any status; a new item gets status Open and the given tag.
        QueryWhereItem item = findWhereItem(fieldName, tag);
        if (item != null) {
            return item;
        }
        return createWhereItem(fieldName, tag);
    }

    /**
     * 添加或更新组件类型的条件
     * 
     * @param tableField
     * @param value
     */
    public void findOrCreateWhereItem(GOT_Table.TableFieldComponent tableField, DravedorComponent value) {
        // A null status makes the three-argument overload use the name-only lookup.
        findOrCreateWhereItem(tableField, value, null);
    }

    /**
     * 添加或更新组件类型的条件
     * 
     * @param tableField
     * @param value
     */
    public void findOrCreateWhereItem(GOT_Table.TableFieldComponent tableField, DravedorComponent value,
            QueryWhereStatus status) {
        // Both checks run before any where item is touched, so a null argument leaves queryWhere
        // unchanged.
        Objects.requireNonNull(tableField, "字段不允许为空");
        Objects.requireNonNull(value, "条件值不允许为空");
        // 检测值对象与字段是否吻合
        String entityId = GOTHelper.getEntityId(value.getClass());
        GOT_Entity extendsEntity = tableField.getExtendsEntity();
        // The value's class must map to the same entity id that the field extends; otherwise the
        // call fails before any condition is added.
        if (!extendsEntity.getId().equals(entityId)) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("字段继承的维度DataType【%s】与值对象类【%s】不匹配", extendsEntity.getName(), value.getClass()));
        }
        List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = tableField.getDataTypeArrayItems();
        // Each array item of the component becomes one where condition named field.item; for a
        // field Amount with item Currency the name is Amount.Currency, which
        // QueryAbstractItem.init resolves back to the component field with string type. Items are
        // handled in turn, so a failure on a later item leaves the earlier conditions already
        // added or updated.
        for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
            try {
                // Finds a no-argument method named get plus the item name as stored, with no
                // change of case, e.g. getCurrency for item Currency.
                Method getMethod = ReflectionUtils.findMethod(value.getClass(),
                        "get" + arrayItem.getName());
                if (getMethod == null) {
                    throw new NoSuchMethodException(String.format("维度类【%s】不存在维度项【%s】对应get方法", value.getClass(),
                            arrayItem.getName()));
                }
                Object itemValue = getMethod.invoke(value);
                QueryWhereItem whereItem = null;
                // With a status, an existing condition is reused only if its status matches;
                // without one, any condition on the same path is reused, and a new one is Open.
                if (status != null) {
                    whereItem = findOrCreateWhereItem(String.format("%s.%s", tableField.getName(), arrayItem.getName()),
                            status);
                } else {
                    whereItem = findOrCreateWhereItem(String.format("%s.%s", tableField.getName(), arrayItem.getName()));
                }

                // Overwrites the value of a reused condition, so calling again with another
                // component replaces the earlier values instead of adding conditions.
                whereItem.setValue(itemValue);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                // Every reflective failure, including the NoSuchMethodException thrown just above,
                // is reported with this same missing-getter message.
                throw new ERPException(ERPExceptionType.ERROR, String.format("DataType【%s】维度对象不存在维度项【%s】对应的get方法",
                        tableField.getExtendsEntity().getName(), arrayItem.getName()));
            }
        }
    }

    /**
     * 查找或创建分组项
     * 
     * @param fieldName
     * @return
     */
    public QueryGroupByItem findOrCreateGroupByItem(String fieldName) {
        // Group-by items are keyed by field name only; a repeat call returns the first existing
        // item.
        QueryGroupByItem item = findGroupByItem(fieldName);
        if (item != null) {
            return item;
        }
        return createGroupByItem(fieldName);
    }

    /**
     * 查找或创建聚合项
     * 
     * @param aggregationType
     * @param fieldName
     * @return
     */
    public QueryAggregationItem findOrCreateAggregationItem(QueryAggregationType aggregationType, String fieldName) {
        // Keyed by field and aggregation type together, so one field can carry several aggregates,
        // one per type.
        QueryAggregationItem item = findAggregationItem(aggregationType, fieldName);
        if (item != null) {
            return item;
        }
        return createAggregationItem(aggregationType, fieldName);
    }

    /**
     * 查找过滤条件字段
     * 
     * @param fieldName
     * @param status
     * @return
     */
    public QueryWhereItem findWhereItem(String fieldName, QueryWhereStatus status) {
        // A null list means there are no items yet; list order decides which duplicate is found
        // first.
        if (this.queryWhere == null) {
            return null;
        }
        for (QueryWhereItem item : queryWhere) {
            // equals is called on fieldName and status, so both must be non-null; the item's own
            // values may be null.
            if (fieldName.equals(item.fieldName) && status.equals(item.status)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 查找过滤条件字段
     * 
     * @param fieldName
     * @param status
     * @param tag       标签
     * @return
     */
    public QueryWhereItem findWhereItem(String fieldName, QueryWhereStatus status, String tag) {
        if (this.queryWhere == null) {
            return null;
        }
        for (QueryWhereItem item : queryWhere) {
            if (fieldName.equals(item.fieldName) && status.equals(item.status) && tag.equals(item.tag)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 查找过滤条件字段
     * 
     * @param fieldName
     * @return
     */
    public QueryWhereItem findWhereItem(String fieldName) {
        if (this.queryWhere == null) {
            return null;
        }
        for (QueryWhereItem item : queryWhere) {
            // Ignores status and tag, so it can return an item that was created with a tag or a
            // non-Open status.
            if (fieldName.equals(item.fieldName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 查找过滤条件字段
     * 
     * @param fieldName
     * @param tag       标签
     * @return
     */
    public QueryWhereItem findWhereItem(String fieldName, String tag) {
        if (this.queryWhere == null) {
            return null;
        }
        for (QueryWhereItem item : queryWhere) {
            // equals is called on the tag argument, so a null tag throws; items made without a tag
            // carry an empty string, so an empty tag is needed to match them.
            if (fieldName.equals(item.fieldName) && tag.equals(item.tag)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 查找分组项
     * 
     * @param fieldName
     * @return
     */
    public QueryGroupByItem findGroupByItem(String fieldName) {
        if (this.queryGroupBy == null) {
            return null;
        }
        for (QueryGroupByItem item : queryGroupBy) {
            if (fieldName.equals(item.fieldName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 查找聚合项
     * 
     * @param aggregationType
     * @param fieldName
     * @return
     */
    public QueryAggregationItem findAggregationItem(QueryAggregationType aggregationType, String fieldName) {
        if (this.queryAggregation == null) {
            return null;
        }
        for (QueryAggregationItem item : queryAggregation) {
            // The type is compared by identity, so a null aggregationType matches only items whose
            // type is also null.
            if (fieldName.equals(item.fieldName) && aggregationType == item.aggregationType) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds a child node for the named table under this one and returns it, so callers can add
     * fields, conditions and relations to it. The child gets a fresh random alias, output false
     * and status Open, and it records this table as its parent, which createRelationItem later
     * reads.
     */
    public QueryTable joinQueryTable(String tableName, QueryRelation1N relation1N, QueryRelationJoinMode joinMode) {
        GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
        GOT_Table tableEntity = manager.getEntityByName(GOT_Table.class, tableName);
        QueryTable qt = new QueryTable();
        qt.tableId = tableEntity.getId();
        qt.tableName = tableEntity.getName();
        // A random alias keeps several joins of the same table apart within one query tree.
        qt.aliasName = getUniqueAliasName();
        qt.output = false;
        qt.parentProperty = new QueryParentProperty(this);
        qt.relation1N = relation1N;
        qt.relationJoinMode = joinMode;
        qt.status = QueryTableStatus.Open;
        this.queryJoins.add(qt);
        return qt;
    }

    /**
     * 查找内连接表
     * 
     * @param aliasName 别名
     * @return
     */
    public QueryTable findInnerJoinedQueryTable(String aliasName) {
        // Only direct children are searched, not deeper joins, and a blank alias never matches.
        if (StringUtils.isBlank(aliasName)) {
            return null;
        }
        if (this.queryJoins == null) {
            return null;
        }
        for (QueryTable qt : queryJoins) {
            if (qt.relationJoinMode == QueryRelationJoinMode.InnerJoin && aliasName.equals(qt.aliasName)) {
                return qt;
            }
        }
        return null;
    }

    /**
     * 查找左连接表
     * 
     * @param aliasName 别名
     * @return
     */
    public QueryTable findLeftJoinedQueryTable(String aliasName) {
        // Same search as findInnerJoinedQueryTable but only over LeftJoin children; a child with
        // this alias under another join mode gives null.
        if (StringUtils.isBlank(aliasName)) {
            return null;
        }
        if (this.queryJoins == null) {
            return null;
        }
        for (QueryTable qt : queryJoins) {
            if (qt.relationJoinMode == QueryRelationJoinMode.LeftJoin && aliasName.equals(qt.aliasName)) {
                return qt;
            }
        }
        return null;
    }

    /**
     * 查找当前连接表的父级关联表或对象
     * 
     * @param rootQueryTable MainTable
     * @return
     */
    public QueryTable findRelationParent(QueryTable rootQueryTable) {
        // A root table, including the root of a tree made by copy, has no parentProperty and gets
        // null without a search.
        if (this.parentProperty == null) {
            return null;
        }
        return findRelationParent2(rootQueryTable);
    }

    private QueryTable findRelationParent2(QueryTable qt) {
        // Depth-first search with each node checked before its children: a node matches when its
        // table id, name and alias all equal those recorded in this table's parentProperty, and
        // the first match wins.
        if (this.parentProperty.tableId.equals(qt.tableId) && this.parentProperty.tableName.equals(qt.tableName)
                && this.parentProperty.aliasName.equals(qt.aliasName)) {
            return qt;
        }
        if (qt.queryJoins == null) {
            return null;
        }
        QueryTable result = null;
        for (QueryTable child : qt.queryJoins) {

            result = findRelationParent2(child);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private String getUniqueAliasName() {
        // A UUID string has 36 characters including four hyphens; turning them into underscores
        // and adding t_ gives a 38-character alias made only of letters, digits and underscores.
        return "t_" + UUID.randomUUID().toString().replace('-', '_');
    }

    /**
     * 
     * 创建分组项
     * 
     * @param fieldName
     * @return
     */
    public QueryGroupByItem createGroupByItem(String fieldName) {
        // The item lists are public and may be set to null, so each create method rebuilds an
        // empty list before appending.
        if (this.queryGroupBy == null) {
            this.queryGroupBy = new ArrayList<>();
        }
        QueryGroupByItem item = new QueryGroupByItem();
        item.tableId = this.tableId;
        item.fieldName = fieldName;
        // A dotted name such as Amount.Currency gets alias lowerFirst(Amount) + "$" +
        // lowerFirst(Currency); segments after the second are not used. A plain name gets
        // lowerFirst of itself.
        if (fieldName.indexOf(".") != -1) {
            String[] componentFieldNames = fieldName.split("[.]");
            item.aliasName = StringHelper.lowerFirst(componentFieldNames[0]) + "$"
                    + StringHelper.lowerFirst(componentFieldNames[1]);
        } else {
            item.aliasName = StringHelper.lowerFirst(fieldName);
        }
        // init throws ERPException when the field does not exist in the table; it runs before add,
        // so a bad name leaves the list unchanged.
        item.init();
        this.queryGroupBy.add(item);
        return item;
    }

    /**
     * 
     * 创建聚合项
     * 
     * @param aggregationType
     * @param fieldName
     * @return
     */
    public QueryAggregationItem createAggregationItem(QueryAggregationType aggregationType, String fieldName) {
        if (this.queryAggregation == null) {
            this.queryAggregation = new ArrayList<>();
        }
        QueryAggregationItem item = new QueryAggregationItem();
        item.tableId = this.tableId;
        item.fieldName = fieldName;
        // The alias joins the lowered table alias, the word Aggregate, the type's enum name and
        // the field name with dots turned to underscores, so field Amount.Currency ends the alias
        // with Amount_Currency.
        item.aliasName = String.format("%s_Aggregate_%s_%s", StringHelper.lowerFirst(this.aliasName),
                aggregationType.name(), fieldName.replace(".", "_"));
        item.aggregationType = aggregationType;
        item.init();
        this.queryAggregation.add(item);
        return item;
    }

    /**
     * Every other createWhereItem overload goes through this builder. It applies the pending
     * connector and left bracket and then resets them, so each flag affects exactly one condition.
     */
    public QueryWhereItem createWhereItem(String fieldName, QueryWhereStatus status) {
        if (this.queryWhere == null) {
            this.queryWhere = new ArrayList<>();
        }
        QueryWhereItem whereItem = new QueryWhereItem();
        whereItem.tableId = this.tableId;
        whereItem.fieldName = fieldName;
        whereItem.init();
        // A new condition starts with an empty-string value and tag, which the tagged overloads
        // then overwrite.
        whereItem.setValue("");
        whereItem.tag = "";
        whereItem.status = status;
        whereItem.andOr = this.flag_queryWhere_andor;
        // Resetting to And after use means an Or set by addWhereItem_Or applies only to the next
        // condition created.
        this.flag_queryWhere_andor = QueryWhereAndOr.And;
        whereItem.leftBracket = this.flag_queryWhere_leftBracket;
        this.flag_queryWhere_leftBracket = QueryWhereLeftBracket.None;
        // The right bracket starts at None and is raised only afterwards, by
        // addWhereItem_RightBracket.
        whereItem.rightBracket = QueryWhereRightBracket.None;
        this.queryWhere.add(whereItem);
        return whereItem;
    }

    /**
     * Pending connector for the next where condition; addWhereItem_And or addWhereItem_Or sets it,
     * and it goes back to And once a condition uses it.
     */
    private QueryWhereAndOr flag_queryWhere_andor = QueryWhereAndOr.And;

    /**
     * These setters add no condition themselves; they must be called before the createWhereItem
     * call they are meant to affect.
     */
    public void addWhereItem_And() {
        this.flag_queryWhere_andor = QueryWhereAndOr.And;
    }

    public void addWhereItem_Or() {
        this.flag_queryWhere_andor = QueryWhereAndOr.Or;
    }

    /**
     * Each call before a condition raises the pending left bracket one level via nextLevel, so two
     * calls followed by one createWhereItem give that item two levels; a null flag starts again at
     * Bracket1.
     */
    public void addWhereItem_LeftBracket() {
        if (this.flag_queryWhere_leftBracket == null) {
            this.flag_queryWhere_leftBracket = QueryWhereLeftBracket.Bracket1;
        } else {
            this.flag_queryWhere_leftBracket = this.flag_queryWhere_leftBracket.nextLevel();
        }
    }

    /**
     * Closes brackets on the most recent condition rather than a pending one, so call it after
     * creating the condition it should end; each call steps the level up once, and with no
     * conditions it does nothing.
     */
    public void addWhereItem_RightBracket() {
        if (this.queryWhere == null || this.queryWhere.size() == 0) {
            return;
        }
        QueryWhereItem queryWhereItem = this.queryWhere.get(this.queryWhere.size() - 1);
        if (queryWhereItem.rightBracket == null) {
            queryWhereItem.rightBracket = QueryWhereRightBracket.Bracket1;
        } else {
            queryWhereItem.rightBracket = queryWhereItem.rightBracket.nextLevel();
        }
    }

    public QueryWhereItem createWhereItem(String fieldName) {
        return createWhereItem(fieldName, QueryWhereStatus.Open);
    }

    /**
     * 
     * @param fieldName
     * @param tag       条件标签
     * @return
     */
    public QueryWhereItem createWhereItem(String fieldName, String tag) {
        // Tagged conditions made here are always Open; the tag is set after creation and replaces
        // the empty default.
        QueryWhereItem qwi = createWhereItem(fieldName, QueryWhereStatus.Open);
        qwi.tag = tag;
        return qwi;
    }

    /**
     * 创建过滤条件项
     * 
     * @param fieldName 字段名
     * @param status    状态
     * @param tag       标签
     * @return
     */
    public QueryWhereItem createWhereItem(String fieldName, QueryWhereStatus status, String tag) {
        QueryWhereItem qwi = createWhereItem(fieldName, status);
        qwi.tag = tag;
        return qwi;
    }

    /**
     * 查找或创建排序的字段
     * 
     * @param fieldName 字段
     * @return
     */
    public QueryOrderByItem findOrCreateOrderByItem(String fieldName) {
        // Order-by items are keyed by field name only; a new one keeps ascending order until the
        // caller changes orderBy.
        QueryOrderByItem item = findOrderByItem(fieldName);
        if (item != null) {
            return item;
        }
        return createOrderByItem(fieldName);
    }

    /**
     * 查找排序的字段
     * 
     * @param fieldName 字段
     * @return
     */
    public QueryOrderByItem findOrderByItem(String fieldName) {
        if (this.queryOrderBy == null) {
            return null;
        }
        for (QueryOrderByItem item : queryOrderBy) {
            if (fieldName.equals(item.fieldName)) {
                return item;
            }
        }
        return null;

    }

    /**
     * 创建排序的字段
     * 
     * @param fieldName 字段
     * @return
     */
    public QueryOrderByItem createOrderByItem(String fieldName) {
        if (this.queryOrderBy == null) {
            this.queryOrderBy = new ArrayList<>();
        }
        QueryOrderByItem item = new QueryOrderByItem();
        item.tableId = this.tableId;
        item.fieldName = fieldName;
        // Only the table id and field name are set before init; no alias or expression is given.
        item.init();
        this.queryOrderBy.add(item);
        return item;
    }

    /**
     * 查找或创建关联字段
     * 
     * @param fieldName        字段
     * @param relatedFieldName 关联字段
     * @return
     */
    public QueryRelationItem findOrCreateRelationItem(String fieldName, String relatedFieldName) {
        // Keyed on the pair of field names; findRelationItem compares with Objects.equals, so null
        // names are allowed and match each other.
        QueryRelationItem item = findRelationItem(fieldName, relatedFieldName);
        if (item != null) {
            return item;
        }
        return createRelationItem(fieldName, relatedFieldName);
    }

    /**
     * 查找关联字段
     * 
     * @param fieldName        字段
     * @param relatedFieldName 关联字段
     * @return
     */
    public QueryRelationItem findRelationItem(String fieldName, String relatedFieldName) {
        if (this.queryRelations == null) {
            return null;
        }
        for (QueryRelationItem item : queryRelations) {
            if (Objects.equals(fieldName, item.fieldName)) {
                if (Objects.equals(relatedFieldName, item.relatedFieldName)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 添加关联字段
     * 
     * @param fieldName        字段
     * @param relatedFieldName 关联字段
     * @return
     */
    public QueryRelationItem createRelationItem(String fieldName, String relatedFieldName) {
        if (this.queryRelations == null) {
            this.queryRelations = new ArrayList<>();
        }
        QueryRelationItem item = new QueryRelationItem();
        item.tableId = this.tableId;
        item.fieldName = fieldName;
        // The relation links this table's field to a field of the parent table, whose id comes
        // from parentProperty; this must therefore be called on a joined table with a non-null
        // parentProperty.
        item.relatedTableId = this.parentProperty.tableId;
        item.relatedFieldName = relatedFieldName;
        item.init();
        this.queryRelations.add(item);
        return item;
    }

    /**
     * 循环复制其下所有子级
     */
    private QueryTable loopCopy(QueryTable parent) {
        // The new instance already holds empty lists from its field initializers, so a list that
        // is null here stays empty, not null, in the copy. The pending where flags are not copied,
        // so the copy starts with And and no left bracket.
        QueryTable queryTable = new QueryTable();
        queryTable.tableId = this.tableId;
        queryTable.tableName = this.tableName;
        queryTable.aliasName = this.aliasName;
        queryTable.output = this.output;
        queryTable.isTempTable = this.isTempTable;
        queryTable.relationJoinMode = this.relationJoinMode;
        queryTable.relation1N = this.relation1N;
        if (parent == null) {
            queryTable.parentProperty = null;
        } else {
            // Children are linked to the new copied parent, so the copied tree refers only to
            // itself; copy passes null, so the root of a copy has no parent even when it was
            // copied from a joined table.
            queryTable.parentProperty = new QueryParentProperty(parent);
        }
        queryTable.status = this.status;
        if (this.queryRelations != null) {
            queryTable.queryRelations = new ArrayList<>();
            for (QueryRelationItem obj : this.queryRelations) {
                queryTable.queryRelations.add(obj.copy());
            }
        }
        if (this.queryFields != null) {
            queryTable.queryFields = new ArrayList<>();
            for (QueryField obj : this.queryFields) {
                // Fields are copied through copyFrom on a new QueryField, while the other item
                // lists use each item's own copy method.
                QueryField field = new QueryField();
                field.copyFrom(obj);
                queryTable.queryFields.add(field);
            }
        }
        if (this.queryOrderBy != null) {
            queryTable.queryOrderBy = new ArrayList<>();
            for (QueryOrderByItem obj : this.queryOrderBy) {
                queryTable.queryOrderBy.add(obj.copy());
            }
        }
        if (this.queryWhere != null) {
            queryTable.queryWhere = new ArrayList<>();
            for (QueryWhereItem obj : this.queryWhere) {
                queryTable.queryWhere.add(obj.copy());
            }
        }
        if (this.queryGroupBy != null) {
            queryTable.queryGroupBy = new ArrayList<>();
            for (QueryGroupByItem obj : this.queryGroupBy) {
                queryTable.queryGroupBy.add(obj.copy());
            }
        }
        if (this.queryAggregation != null) {
            queryTable.queryAggregation = new ArrayList<>();
            for (QueryAggregationItem obj : this.queryAggregation) {
                queryTable.queryAggregation.add(obj.copy());
            }
        }
        // Joins are copied last, after this copy's id, name and alias are set, so each child's
        // QueryParentProperty is built from a filled-in parent; the recursion covers the full
        // depth of the tree.
        if (this.queryJoins != null) {
            queryTable.queryJoins = new ArrayList<>();
            for (QueryTable joinQueryTable : this.queryJoins) {
                queryTable.queryJoins.add(joinQueryTable.loopCopy(queryTable));
            }
        }
        return queryTable;
    }

    /**
     * 复制当前对象及其下所有子级信息
     */
    public QueryTable copy() {
        return loopCopy(null);
    }
}
