/*
 * Merges a plugin-layer copy of a metadata entity into the matching solution-layer entity, both
 * held as dom4j XML elements, by copying in the pieces the plugin added. combineEntity checks that
 * the two entities share an id, then dispatches on the element name to a merge routine for tables,
 * forms, menu items or menus. Each routine selects plugin nodes by their createdLayer and
 * modifiedLayer markers. It places deep copies of new nodes next to the same neighbours they have
 * in the plugin, and for nodes present in both copies it carries over selected property values.
 * getBestInsertIndex supplies the insert positions, and merged nodes and their containers are
 * stamped with modifiedLayer "plg".
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_MenuItemSource;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class SolutionEntityCombinerImpl implements SolutionEntityCombiner {

    /**
     * Used only to warn when a modified plugin data source has no counterpart in the solution
     * form.
     */
    private static Logger log = Logger.getLogger(SolutionEntityCombinerImpl.class);

    /**
     * Mutates solutionEntity in place; pluginEntity is only read, and its nodes are copied with
     * createCopy so the plugin document keeps them.
     */
    @Override
    public void combineEntity(Element solutionEntity, Element pluginEntity) {

        // Null on either side leaves the solution untouched, without the modifiedLayer stamp.
        if(solutionEntity == null || pluginEntity == null){
            return;
        }

        // Entities with different id attributes are treated as unrelated and left unmerged.
        if(!solutionEntity.attributeValue("id").equals(pluginEntity.attributeValue("id"))){
            return;
        }

        // The element name must equal an EntityType constant name; Enum.valueOf throws
        // IllegalArgumentException otherwise.
        EntityType entityType = EntityType.valueOf(solutionEntity.getName());

        if (entityType == EntityType.Table){
            mergeIncrementTableEntity(solutionEntity, pluginEntity);

        }else if(entityType == EntityType.Form){
            mergeIncrementFormEntity(solutionEntity, pluginEntity);

        }else if(entityType == EntityType.MenuItem){
            mergeIncrementMenuItemEntity(solutionEntity, pluginEntity);

        }else if(entityType == EntityType.Menu){
            mergeIncrementMenuEntity(solutionEntity, pluginEntity);

        }

        // Stamped after any merge, and also when the type matches none of the four branches, as
        // long as the ids matched.
        solutionEntity.addAttribute("modifiedLayer", "plg");
    }

    /**
     * Merges only table fields, indexes and field groups that the plugin both created and last
     * modified; elements the plugin merely changed are not touched here. Each section is processed
     * in plugin order and each copy is inserted at once, so a later new element can anchor on the
     * copy of an earlier one.
     */
    private void mergeIncrementTableEntity(Element solutionEntity, Element solutionPluginEntity) {
        String tableFieldXPath = "./TableFields/TableField";
        List<Element> tableFieldElementList = solutionPluginEntity.selectNodes(tableFieldXPath);
        for( int i=0; i<tableFieldElementList.size(); i++){
            Element tableFieldElement = tableFieldElementList.get(i);

            // Skips any element whose createdLayer or modifiedLayer is not "plg", that is, nodes
            // inherited from lower layers.
            if(!"plg".equals(GOTDom4jUtils.getCreatedLayer(tableFieldElement))
                    || !"plg".equals(GOTDom4jUtils.getModifiedLayer(tableFieldElement))){
                continue;
            }
            int index = getBestInsertIndex(solutionEntity, tableFieldElementList, tableFieldXPath, i);

            // With no neighbour to anchor on, the new field goes in front of the CreatedDate
            // field, or failing that in front of RecVersion, keeping those fields at the end of
            // the list; if neither exists it is appended.
            if(index == -1){
                Element createdDateTableFieldElement = (Element) solutionEntity.selectSingleNode(String.format("%s[@name='%s']", tableFieldXPath,"CreatedDate"));
                index = solutionEntity.selectNodes(tableFieldXPath).indexOf(createdDateTableFieldElement);

                if(index == -1){
                    Element recVersionTableFieldElement = (Element)solutionEntity.selectSingleNode (String.format("%s[@name='%s']",tableFieldXPath,"RecVersion"));
                    index = solutionEntity.selectNodes(tableFieldXPath).indexOf(recVersionTableFieldElement);
                }
            }

            // dom4j's elements() list is backed by the element, so adding to it inserts the copy
            // into the solution document.
            List<Element> tableFieldElements = solutionEntity.element("TableFields").elements();
            if(index == -1){
                tableFieldElements.add(tableFieldElement.createCopy());

            }else{
                tableFieldElements.add(index, tableFieldElement.createCopy());
            }
        }

        String tableIndexXPath = "./TableIndexes/TableIndex";
        List<Element> tableIndexElementList = solutionPluginEntity.selectNodes(tableIndexXPath);
        for( int i=0; i<tableIndexElementList.size(); i++){
            Element tableIndexElement = tableIndexElementList.get(i);

            if(!"plg".equals(GOTDom4jUtils.getCreatedLayer(tableIndexElement))
                    || !"plg".equals(GOTDom4jUtils.getModifiedLayer(tableIndexElement))){
                continue;
            }

            int index =getBestInsertIndex(solutionEntity, tableIndexElementList, tableIndexXPath, i);

            List<Element> tableIndexElements = solutionEntity.element("TableIndexes").elements();
            if(index == -1){
                tableIndexElements.add(tableIndexElement.createCopy());

            }else{
                tableIndexElements.add(index, tableIndexElement.createCopy());
            }
        }

        String tableFieldGroupXPath = "./TableFieldGroups/TableFieldGroup";
        List<Element> tableFieldGroupElementList = solutionPluginEntity.selectNodes(tableFieldGroupXPath);
        for( int i=0; i<tableFieldGroupElementList.size(); i++){
            Element tableFieldGroupElement = tableFieldGroupElementList.get(i);

            if(!"plg".equals(GOTDom4jUtils.getCreatedLayer(tableFieldGroupElement))
                    || !"plg".equals(GOTDom4jUtils.getModifiedLayer(tableFieldGroupElement))){
                continue;
            }

            int index =getBestInsertIndex(solutionEntity, tableFieldGroupElementList, tableFieldGroupXPath, i);

            List<Element> tableFieldGroupElements = solutionEntity.element("TableFieldGroups").elements();
            if(index == -1){
                tableFieldGroupElements.add(tableFieldGroupElement.createCopy());

            }else{
                tableFieldGroupElements.add(index, tableFieldGroupElement.createCopy());
            }
        }

    }

    /**
     * Merges a form in three passes: new plugin data sources, new children inside data sources the
     * plugin modified, and new or changed FormDesign items.
     */
    private void mergeIncrementFormEntity(Element solutionEntity, Element solutionPluginEntity) {
        String formDataSourceXPath = "./FormDataSources/FormDataSource";
        List<Element> solutionPluginDataSourceList = solutionPluginEntity.selectNodes(formDataSourceXPath);

        for(int i=0; i<solutionPluginDataSourceList.size(); i++){
            Element solutionPluginDataSourceElement = solutionPluginDataSourceList.get(i);
            if(!"plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDataSourceElement))
                    || !"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDataSourceElement))){
                continue;
            }
            int index =getBestInsertIndex(solutionEntity, solutionPluginDataSourceList, formDataSourceXPath, i);

            List<Element> formDataSourceElementList = solutionEntity.element("FormDataSources").elements();
            if(index == -1){
                formDataSourceElementList.add(solutionPluginDataSourceElement.createCopy());
            }else{
                formDataSourceElementList.add(index, solutionPluginDataSourceElement.createCopy());
            }
        }

        // Second pass: data sources inherited from the app layer that the plugin modified are
        // matched to the solution by id, so their new fields, field groups and relation items can
        // be merged into the existing solution data source.
        solutionPluginDataSourceList = solutionPluginEntity.selectNodes(String.format("./FormDataSources/FormDataSource[@createdLayer='%s' and @modifiedLayer='%s']",
                "app", "plg"));

        for (Element solutionPluginDataSourceElement : solutionPluginDataSourceList){
            Element solutionDataSourceElement = (Element) solutionEntity.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']",
                    solutionPluginDataSourceElement.attributeValue("id")));

            // A plugin data source with no solution counterpart is logged and skipped, so its
            // changes are dropped.
            if(solutionDataSourceElement == null){
                log.warn(String.format("Form【%s %s】DataSource【%s %s】存在修改，方案层对应FormDataSource不存在",
                        solutionEntity.attributeValue("id"), solutionEntity.attributeValue("name"),
                        solutionPluginDataSourceElement.attributeValue("id"),
                        solutionPluginDataSourceElement.attributeValue("name")));
                continue;
            }
            solutionDataSourceElement.addAttribute("modifiedLayer", "plg");

            /**
             *合并字段
             */
            String formDataSourceFieldXPath = "./FormDataSourceFields/FormDataSourceField";
            List<Element> solutionPluginDSFieldList = solutionPluginDataSourceElement.selectNodes(formDataSourceFieldXPath);
            for (int i=0; i<solutionPluginDSFieldList.size(); i++){
                Element solutionPluginDSFieldElement = solutionPluginDSFieldList.get(i);
                if("plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSFieldElement))
                        && "plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSFieldElement))){

                    // The anchor search runs within the solution data source, with the XPath
                    // relative to it.
                    int index = getBestInsertIndex( solutionDataSourceElement, solutionPluginDSFieldList, formDataSourceFieldXPath, i);
                    Element solutionDSFieldsElement = solutionDataSourceElement.element("FormDataSourceFields");
                    // The container is stamped so the change also shows at the
                    // FormDataSourceFields level.
                    solutionDSFieldsElement.addAttribute("modifiedLayer", "plg");

                    if ( index == -1 ){
                        solutionDSFieldsElement.elements().add(solutionPluginDSFieldElement.createCopy());
                    }else {
                        solutionDSFieldsElement.elements().add(index, solutionPluginDSFieldElement.createCopy());
                    }

                }else if("app".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSFieldElement))
                        && "plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSFieldElement))){
                    //TODO 处理se所设置未dataSourceField允许编辑
                }
            }

            /**
             * 合并字段组
             */
            String formDataSourceFieldGroupXPath = "./FormDataSourceFieldGroups/FormDataSourceFieldGroup";
            List<Element> solutionPluginDSFieldGroupElementList = solutionPluginDataSourceElement.selectNodes(formDataSourceFieldGroupXPath);
            for( int i=0; i<solutionPluginDSFieldGroupElementList.size(); i++){
                Element solutionPluginDSFieldGroupElement = solutionPluginDSFieldGroupElementList.get(i);

                if(!"plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSFieldGroupElement))
                        || !"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSFieldGroupElement))){
                    continue;
                }

                int index = getBestInsertIndex(solutionDataSourceElement, solutionPluginDSFieldGroupElementList, formDataSourceFieldGroupXPath, i);

                Element solutionDSFieldGroupsElement = solutionDataSourceElement.element("FormDataSourceFieldGroups");
                solutionDSFieldGroupsElement.addAttribute("modifiedLayer", "plg");

                if(index == -1){
                    solutionDSFieldGroupsElement.elements().add(solutionPluginDSFieldGroupElement.createCopy());

                }else{
                    solutionDSFieldGroupsElement.elements().add(index, solutionPluginDSFieldGroupElement.createCopy());
                }
            }

            /**
             * 合并dataSourceRelationItem
             */
            String formDataSourceRelationItemXPath = "./FormDataSourceRelation/FormDataSourceRelationItem";
            List<Element> solutionPluginDSRIElementList = solutionPluginDataSourceElement.selectNodes(formDataSourceRelationItemXPath);
            for (int i=0; i<solutionPluginDSRIElementList.size(); i++){
                Element solutionPluginDSRIElement = solutionPluginDSRIElementList.get(i);

                if(!"plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginDSRIElement))
                        || !"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginDSRIElement))){
                    continue;
                }
                // The relation container in the solution data source; its items are addressed
                // below with a path relative to it.
                Element solutionDSRElement = solutionDataSourceElement.element("FormDataSourceRelation");
                solutionDSRElement.addAttribute("modifiedLayer", "plg");

                int index = getBestInsertIndex(solutionDSRElement, solutionPluginDSRIElementList, "./FormDataSourceRelationItem",i);

                if(index == -1){
                    solutionDSRElement.elements().add(solutionPluginDSRIElement.createCopy());
                }else{
                    solutionDSRElement.elements().add(index, solutionPluginDSRIElement.createCopy());
                }
            }
        }

        /**
        * 合并FORM FormItem 元素
        */
        List<Element> formItemElementList = solutionPluginEntity.selectNodes("./FormDesign//FormItem");
        // First FormDesign pass copies newly created plugin items. Only the top of each new
        // subtree passes: an item is kept if its parent is FormDesign itself or an item not
        // created by the plugin, because children of a new plugin item travel inside their
        // parent's deep copy.
        formItemElementList.stream()
                .filter(solutionPluginFormItemElement -> {
                    if(!"plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginFormItemElement))
                            || !"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginFormItemElement))){
                        return false;
                    }
                    Element parentFormItem = solutionPluginFormItemElement.getParent();
                    if("FormDesign".equals(parentFormItem.getName())){
                        return true;
                    }
                    return !"plg".equals(GOTDom4jUtils.getCreatedLayer(parentFormItem));
                }).forEach(solutionPluginFormItemElement -> {
                    Element solutionPluginParentFormItem = solutionPluginFormItemElement.getParent();
                    Element solutionParentFormItem ;

                    if("FormDesign".equals(solutionPluginParentFormItem.getName())){
                        solutionParentFormItem = solutionEntity.element("FormDesign");
                    }else{
                        // The parent is found by id anywhere under the solution's FormDesign; if
                        // no such item exists the plugin item is not merged.
                        solutionParentFormItem = (Element)solutionEntity.selectSingleNode(String.format("./FormDesign//FormItem[@id='%s']",
                                solutionPluginParentFormItem.attributeValue("id")));
                    }

                    if(solutionParentFormItem != null){
                        solutionParentFormItem.addAttribute("modifiedLayer", "plg");
                        // Siblings come from the plugin parent, so the item's own position among
                        // them drives the neighbour search.
                        List<Element> solutionSiblingFormItemList = solutionPluginParentFormItem.elements("FormItem");
                        int index = getBestInsertIndex(solutionParentFormItem , solutionSiblingFormItemList, "./FormItem",
                                solutionSiblingFormItemList.indexOf(solutionPluginFormItemElement));
                        if(index == -1){
                            solutionParentFormItem.elements().add(solutionPluginFormItemElement.createCopy());

                        }else{
                            solutionParentFormItem.elements().add(index+1, solutionPluginFormItemElement.createCopy());
                        }
                    }
                });


        /**属性处理*/
        formItemElementList.stream()
                .filter(solutionPluginFormItemElement -> {
                    // Second pass: items inherited from the app layer and modified by the plugin
                    // have only their Visible property synchronised.
                    if("app".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginFormItemElement))
                            && "plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginFormItemElement))){
                        return true;
                    }
                    return false;
                }).forEach(solutionPluginFormItemElement -> {
                    Element solutionFormItemElement = (Element)solutionEntity.selectSingleNode(String.format("./FormDesign//FormItem[@id='%s']",
                            solutionPluginFormItemElement.attributeValue("id")));

                    if(solutionFormItemElement != null){
                        String solutionFormItemVisible = GOTDom4jUtils.getPropertyValue(solutionFormItemElement, "Visible");
                        String solutionPluginFormItemVisible = GOTDom4jUtils.getPropertyValue(solutionPluginFormItemElement, "Visible");
                        // The values count as different when exactly one side is null or both are
                        // present and unequal. For example, solution "true" and plugin "false"
                        // rewrite the solution value to "false".
                        if(solutionFormItemVisible == null && solutionPluginFormItemVisible != null
                                || solutionFormItemVisible != null && solutionPluginFormItemVisible == null
                                || (solutionFormItemVisible != null && solutionPluginFormItemVisible != null)
                                && !solutionFormItemVisible.equals(solutionPluginFormItemVisible)){
                            // Boolean.parseBoolean returns false for null or any text other than a
                            // case-insensitive "true", so the written value is always "true" or
                            // "false".
                            boolean visible = Boolean.parseBoolean(solutionPluginFormItemVisible);
                            Element solutionVisibleProperty = GOTDom4jUtils.getProperty(solutionFormItemElement, "Visible");

                            // Only an existing Visible property is updated; none is created, and
                            // the item is stamped modified only in that case.
                            if(solutionVisibleProperty != null){
                                solutionVisibleProperty.element("Value").setText(Boolean.toString(visible));
                                setModifiedLayerPlugin(solutionFormItemElement);
                            }
                        }
                    }
        });
    }

    /**
     * Merges a menu item only when both layers use a Form as source: if the plugin points to a
     * different entity, the solution's Source property takes the plugin's refentityid and Value
     * text.
     */
    private void mergeIncrementMenuItemEntity(Element solutionEntity, Element solutionPluginEntity) {

        if(GOT_Property_MenuItemSource.Form.name().equals(GOTDom4jUtils.getPropertyValue(solutionEntity, "SourceType"))
                && GOT_Property_MenuItemSource.Form.name().equals(GOTDom4jUtils.getPropertyValue(solutionPluginEntity, "SourceType"))){

            if(!GOTDom4jUtils.getPropertyRefEntityId(solutionEntity, "Source")
                    .equals(GOTDom4jUtils.getPropertyRefEntityId( solutionPluginEntity, "Source"))){

                Element sourceSolutionProperty = GOTDom4jUtils.getProperty(solutionEntity, "Source");
                sourceSolutionProperty.addAttribute("refentityid", GOTDom4jUtils.getPropertyRefEntityId(solutionPluginEntity, "Source"));
                sourceSolutionProperty.element("Value").setText(GOTDom4jUtils.getPropertyValue(solutionPluginEntity, "Source"));

            }

            //TODO 处理formParamValues
        }
    }

    /**
     * Menus merge in two passes like forms: new sub-menus and menu-item references are inserted at
     * the plugin's position, then inherited nodes the plugin modified receive its Visible value.
     */
    private void mergeIncrementMenuEntity(Element solutionEntity, Element solutionPluginEntity) {
        // Selects MenuSub and MenuRefMenuItem nodes at any depth below the plugin menu.
        List<Element> solutionPluginMenuNodeElementList = solutionPluginEntity.selectNodes(".//MenuSub | .//MenuRefMenuItem");

        solutionPluginMenuNodeElementList.stream()
                .filter(solutionPluginMenuNodeElement -> {
                    if(!"plg".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginMenuNodeElement))
                            || !"plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginMenuNodeElement))){
                        return false;
                    }
                    Element parentMenuNode = solutionPluginMenuNodeElement.getParent();
                    if("Menu".equals(parentMenuNode.getName())){
                        return true;
                    }
                    // As with form items, only the top of each new plugin subtree is copied; its
                    // descendants come along in the deep copy.
                    return !"plg".equals(GOTDom4jUtils.getCreatedLayer(parentMenuNode));
                }).forEach(solutionPluginMenuNodeElement -> {
                    Element solutionPluginParentMenuNode = solutionPluginMenuNodeElement.getParent();
                    Element solutionParentMenuNode ;
                    if("Menu".equals(solutionPluginParentMenuNode.getName())){
                        solutionParentMenuNode = solutionEntity;
                    }else {
                        // The parent is looked up by both element name and id anywhere in the
                        // solution menu; if it is absent the node is not merged.
                        solutionParentMenuNode = (Element)solutionEntity.selectSingleNode(String.format(".//%s[@id='%s']", solutionPluginParentMenuNode.getName(), solutionPluginParentMenuNode.attributeValue("id")));
                    }
                    if(solutionParentMenuNode != null){
                        solutionParentMenuNode.addAttribute("modifiedLayer", "plg");
                        List<Element> solutionSiblingMenuNodeList = solutionPluginParentMenuNode.elements();
                        int index = getBestInsertIndex(solutionParentMenuNode, solutionSiblingMenuNodeList, "./*",
                                solutionSiblingMenuNodeList.indexOf(solutionPluginMenuNodeElement));

                        if(index == -1){
                            solutionParentMenuNode.elements().add(solutionPluginMenuNodeElement.createCopy());

                        }else{
                            // Inserts by rebuilding the child list rather than through
                            // elements().add.
                            appendChildElementToIndex(index, solutionPluginMenuNodeElement.createCopy(), solutionParentMenuNode);
                        }
                    }
                });

        solutionPluginMenuNodeElementList.stream()
                .filter(solutionPluginMenuNodeElement -> {
                    if("app".equals(GOTDom4jUtils.getCreatedLayer(solutionPluginMenuNodeElement))
                            && "plg".equals(GOTDom4jUtils.getModifiedLayer(solutionPluginMenuNodeElement))){
                        return true;
                    }
                    return false;
                })
                .forEach(solutionPluginMenuNodeElement -> {
                    Element solutionMenuNodeElement = (Element)solutionEntity.selectSingleNode(String.format(".//%s[@id='%s']",
                            solutionPluginMenuNodeElement.getName(),
                            solutionPluginMenuNodeElement.attributeValue("id")));

                    if(solutionMenuNodeElement != null){
                        // Unlike form items, the matched menu node is stamped modified even when
                        // its Visible value does not change.
                        setModifiedLayerPlugin(solutionMenuNodeElement);

                        String solutionMenuNodeVisible = GOTDom4jUtils.getPropertyValue(solutionMenuNodeElement, "Visible");
                        String solutionPluginMenuNodeVisible = GOTDom4jUtils.getPropertyValue(solutionPluginMenuNodeElement, "Visible");

                        // Same difference test as for form items: one side null, or both present
                        // and unequal.
                        if(solutionMenuNodeVisible == null && solutionPluginMenuNodeVisible != null
                                || solutionMenuNodeVisible != null && solutionPluginMenuNodeVisible == null
                                || (solutionMenuNodeVisible!=null && solutionPluginMenuNodeVisible!=null)
                                && !solutionMenuNodeVisible.equals(solutionPluginMenuNodeVisible)){
                            boolean visible = Boolean.parseBoolean(solutionPluginMenuNodeVisible);
                            Element solutionVisibleProperty = GOTDom4jUtils.getProperty(solutionMenuNodeElement, "Visible");
                            if(solutionVisibleProperty != null){
                                solutionVisibleProperty.element("Value").setText(Boolean.toString(visible));
                            }
                        }
                    }
                });

    }

    /**
     * Returns a position among the solution children matched by elementXPath at which to insert
     * the plugin element at elementIndex, or -1 when none of its plugin siblings exists in the
     * solution. Example: plugin list [A, B, C], elementIndex 1 (B), solution list [X, A, Y]: A is
     * found at 1, so 2 is returned and B lands right after A. If the solution had only [C, X], A
     * is missing, the forward search finds C at 0, and B goes before C.
     */
    private int getBestInsertIndex( Element solutionElement, List<Element> solutionPluginElementList,
                                       String elementXPath, int elementIndex){

        // -1 stands for no anchor found.
        int index  = -1;

        //优先在前方定位
        for(int j = elementIndex; j>0 ;j--){
            Element prevElement = (Element)solutionElement.selectSingleNode(String.format("%s[@id='%s']", elementXPath,solutionPluginElementList.get(j-1).attributeValue("id")));
            if(prevElement != null){
                index = solutionElement.selectNodes(elementXPath).indexOf(prevElement);
                if(index != -1){
                    index = index+1;
                    break;
                }
            }
        }
        //再在后方定位
        if(index == -1){
            // The forward search walks from the nearest following sibling; a hit yields its own
            // position, so the new element goes before it. The bound stops one short of the list
            // size because j+1 is read.
            for (int j = elementIndex; j<solutionPluginElementList.size()-1;j++){
                Element nextElement = (Element)solutionElement.selectSingleNode(String.format("%s[@id='%s']",
                        elementXPath,solutionPluginElementList.get(j+1).attributeValue("id")));
                if(nextElement != null){
                    index = solutionElement.selectNodes(elementXPath).indexOf(nextElement);
                    if(index != -1){
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Marks the element as last modified by the plugin layer.
     */
    private void setModifiedLayerPlugin(Element element){
        element.addAttribute("modifiedLayer", "plg");
    }


    /**
     * Inserts newElement at index among targetElement's children by detaching every child,
     * splicing the new one into a snapshot list, and re-adding them all in order. The snapshot is
     * needed because detaching changes the backed elements() list that would otherwise be
     * iterated. Index must be between 0 and the child count, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    private void appendChildElementToIndex(int index, Element newElement, Element targetElement){

        List<Element> newElements = new ArrayList<>(targetElement.elements());
        newElements.forEach(Node::detach);
        newElements.add(index, newElement);
        newElements.forEach(targetElement::add);
    }
}
