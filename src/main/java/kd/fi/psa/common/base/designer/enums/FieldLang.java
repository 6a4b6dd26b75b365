/*
 * The system fields of designed model tables, with their captions. The constant's name is the
 * field's key and "f" + name its column. createField gives a new field of the right type.
 */
package kd.fi.psa.common.base.designer.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

public enum FieldLang {
    _markpass(Kind.TEXT, new MultiLangEnumBridge("标记", "FieldLang_0", "fi-psa-common")),
    createtime(Kind.DATETIME, new MultiLangEnumBridge("创建时间", "FieldLang_1", "fi-psa-common")),
    dimhash(Kind.TEXT, new MultiLangEnumBridge("维度哈希", "FieldLang_2", "fi-psa-common")),
    importbatch(Kind.TEXT, new MultiLangEnumBridge("引入批次", "FieldLang_3", "fi-psa-common")),
    collectstatus(Kind.LONG, new MultiLangEnumBridge("汇总状态", "FieldLang_4", "fi-psa-common")),
    operationstatus(Kind.LONG, new MultiLangEnumBridge("操作状态", "FieldLang_5", "fi-psa-common")),
    offstatus(Kind.LONG, new MultiLangEnumBridge("抵销状态", "FieldLang_6", "fi-psa-common")),
    datastatus(Kind.LONG, new MultiLangEnumBridge("数据状态", "FieldLang_7", "fi-psa-common")),
    situationtype(Kind.LONG, new MultiLangEnumBridge("情景类型", "FieldLang_8", "fi-psa-common")),
    del(Kind.LONG, new MultiLangEnumBridge("删除标记", "FieldLang_9", "fi-psa-common")),
    summaryid(Kind.LONG, new MultiLangEnumBridge("汇总行", "FieldLang_10", "fi-psa-common")),
    sourcebillid(Kind.LONG, new MultiLangEnumBridge("来源单据", "FieldLang_11", "fi-psa-common")),
    execlogid(Kind.LONG, new MultiLangEnumBridge("执行日志", "FieldLang_12", "fi-psa-common")),
    subexeclogid(Kind.LONG, new MultiLangEnumBridge("子执行日志", "FieldLang_13", "fi-psa-common")),
    execparentbillid(Kind.LONG, new MultiLangEnumBridge("执行上级单据", "FieldLang_14", "fi-psa-common")),
    sourceformid(Kind.TEXT, new MultiLangEnumBridge("来源表单", "FieldLang_15", "fi-psa-common")),
    createstamp(Kind.LONG, new MultiLangEnumBridge("创建时间戳", "FieldLang_16", "fi-psa-common")),
    /**
     * index_pk is the only constant of kind INDEX, so it is the only system field that createField
     * turns into a base data reference rather than a plain column.
     */
    index_pk(Kind.INDEX, new MultiLangEnumBridge("指标", "FieldLang_17", "fi-psa-common")),
    index_valuetype(Kind.TEXT, new MultiLangEnumBridge("取值类型", "FieldLang_18", "fi-psa-common")),
    /**
     * index_value is the only DECIMAL field, which is why the precision and scale set in
     * createField apply to it alone.
     */
    index_value(Kind.DECIMAL, new MultiLangEnumBridge("指标值", "FieldLang_19", "fi-psa-common"));

    /**
     * Kind only decides which field class createField builds. TEXT has no case of its own and is
     * reached through the default branch.
     */
    private enum Kind { TEXT, LONG, DATETIME, DECIMAL, INDEX }

    private final Kind kind;
    private final MultiLangEnumBridge caption;

    FieldLang(Kind kind, MultiLangEnumBridge caption) {
        this.kind = kind;
        this.caption = caption;
    }

    /**
     * Builds a new, unshared field on each call. The kind picks the field class, then key, column
     * name and caption are set the same way for every kind. For example, dimhash has kind TEXT and
     * gives a TextField with key "dimhash" and field name "fdimhash".
     */
    public Field<?> createField() {
        Field<?> field;
        switch (kind) {
            case LONG:
                field = new BigIntField();
                break;
            case DATETIME:
                field = new DateTimeField();
                break;
            case DECIMAL:
                DecimalField decimal = new DecimalField();
                // Precision 38 with scale 10 leaves 28 digits before the decimal point and 10
                // after it.
                decimal.setPrecision(38);
                decimal.setScale(10);
                field = decimal;
                break;
            case INDEX:
                BasedataField index = new BasedataField();
                // The field references psa_fasindex records and shows their name property.
                index.setBaseEntityId("psa_fasindex");
                index.setDisplayProp("name");
                field = index;
                break;
            // TEXT falls here, and so would any kind added later without its own case.
            default:
                field = new TextField();
        }
        field.setKey(name());
        field.setFieldName("f" + name());
        // The caption is loaded when the field is built, so it is in the language current at that
        // moment.
        field.setName(new LocaleString(caption.loadKDString()));
        return field;
    }
}
