/*
 * Describes one category-type dimension used when building a query and mapping its result into a
 * target cube. It carries the target cube field, its base-data entity, the source entity, and the
 * select column with its alias. aliasIndex is the only value filled after construction.
 */
package kd.fi.psa.business.base.datasync.model;

import java.io.Serializable;

/**
 * @description: 多类别维度（类别字段、项目类型等）
 */
public class MultiClassDimensionInfo implements Serializable {

    // 目标CUBE字段
    private String targetField;

    // 目标CUBE中类别的基础资料字段
    private String targetFieldEntity;

    // select 语句的字段别名
    private String itemClassTypeAlias;

    // select 语句的字段名称
    private String itemClassTypeField;

    /**
     * Not set by either constructor, so it stays null until setAliasIndex is called.
     */
    private Integer aliasIndex;

    // 限定类别项目源表
    private String sourceEntity;

    // true:非多选类别
    private boolean ifOriginalField;

    public MultiClassDimensionInfo(String targetField, String targetFieldEntity, String itemClassTypeAlias,
                                   String itemClassTypeField, String sourceEntity, boolean ifOriginalField) {
        this.targetField = targetField;
        this.targetFieldEntity = targetFieldEntity;
        this.itemClassTypeAlias = itemClassTypeAlias;
        this.itemClassTypeField = itemClassTypeField;
        this.sourceEntity = sourceEntity;
        this.ifOriginalField = ifOriginalField;
    }

    /**
     * Leaves every field null and ifOriginalField false, and no setters exist except for
     * aliasIndex.
     */
    public MultiClassDimensionInfo() {
    }

    public String getTargetField() {
        return targetField;
    }

    public String getTargetFieldEntity() {
        return targetFieldEntity;
    }

    public String getItemClassTypeAlias() {
        return itemClassTypeAlias;
    }

    public Integer getAliasIndex() {
        return aliasIndex;
    }

    public void setAliasIndex(Integer aliasIndex) {
        this.aliasIndex = aliasIndex;
    }

    public String getItemClassTypeField() {
        return itemClassTypeField;
    }

    /**
     * Builds a select-list fragment from the field and its alias, for example field a.type with
     * alias t1 gives "a.type as t1". A null part is written as the text null.
     */
    public String getSelectTypeField() {
        return itemClassTypeField + " as " + itemClassTypeAlias;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public boolean isIfOriginalField() {
        return ifOriginalField;
    }
}
