/*
 * Wraps one flex property of a source entity and turns it into an OrmInput query over the table
 * that holds that property's values. The FlexProp's flex type id picks the table family and its
 * column names: type 1 uses auxpropval filtered by auxproptype, and type 2 uses assval filtered by
 * asstype. valuetype "3" picks the text table and string values, and any other valuetype picks the
 * base-data table and Long values. Set flexfield and valuetype before calling getOrmInput, since
 * they decide the form, the column alias and the filter.
 */
package kd.fi.psa.business.base.datasource.dynamic;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.input.OrmInput;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FlexSourceField implements Serializable {
    private static final long serialVersionUID = -2385297449645912595L;

    /**
     * number:id
     */
    private String number;

    /**
     * 源字段名
     */
    private String name;

    /**
     * 辅助属性类型
     */
    private String flexfield;

    /**
     * 参考类型
     */
    private String valuetype;

    /**
     * 分析值来源
     */
    private String valuesource;

    /**
     * 资料类别
     */
    private Long assistanttype;

    /**
     * 参考类型
     */
    private String datatype;

    /**
     * Set only by the constructor; its flex type id drives every form and column choice, and any
     * id other than 1 or 2 makes those lookups throw KDBizException.
     */
    private final FlexProp prop;

    public FlexSourceField(FlexProp prop) {
        this.prop = prop;
    }

    /**
     * Example: flex type 2 with valuetype "3" gives "gl_assist_txt", and flex type 1 with a null
     * valuetype gives "bd_flexauxprop_bd". The type check runs first, so an unsupported type
     * throws before valuetype is read.
     */
    public String getFormNumber() {
        String formNumber;
        if (Objects.equals(prop.getFlexTypeId(), 1)) {
            formNumber = "bd_flexauxprop";
        } else if (Objects.equals(prop.getFlexTypeId(), 2)) {
            formNumber = "gl_assist";
        } else {
            throw new KDBizException("not support FlexProp " + prop.getName());
        }

        if (Objects.equals(getValuetype(), "3")) {
            return formNumber + "_txt";
        }

        return formNumber + "_bd";
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlexfield() {
        return flexfield;
    }

    public void setFlexfield(String flexfield) {
        this.flexfield = flexfield;
    }

    public String getValuetype() {
        return valuetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    /**
     * Keeps the same "3" rule as getFormNumber, so the column type matches the chosen table:
     * string for the _txt forms and Long for everything else, including a null valuetype.
     */
    public DataType getDataType() {
        if (Objects.equals(getValuetype(), "3")) {
            return DataType.StringType;
        }
        return DataType.LongType;
    }

    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    public Long getAssistanttype() {
        return assistanttype;
    }

    public void setAssistanttype(Long assistanttype) {
        this.assistanttype = assistanttype;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public FlexProp getProp() {
        return prop;
    }

    /**
     * Selects the hg column and the value column, and keeps only rows whose type column equals
     * this field's flexfield. Each helper throws for an unsupported flex type before the OrmInput
     * is built.
     */
    public OrmInput getOrmInput() {
        String formNumber = getFormNumber();
        return new OrmInput("faf-sync-data-flex",
                formNumber,
                getTableSelectFiled(),
                new QFilter(getTableFlexfieldKey(), "=", getFlexfield()).toArray());
    }

    /**
     * The value column is aliased to the flexfield, so the output column carries the field's own
     * name. Example: flexfield "f1" on type 1 gives "hg, auxpropval as f1".
     */
    private String getTableSelectFiled() {
        if (Objects.equals(prop.getFlexTypeId(), 1)) {
            return "hg, auxpropval as " + getFlexfield();
        } else if (Objects.equals(prop.getFlexTypeId(), 2)) {
            return "hg, assval as " + getFlexfield();
        } else {
            throw new KDBizException("not support FlexProp " + prop.getName());
        }
    }

    private String getTableFlexfieldKey() {
        if (Objects.equals(prop.getFlexTypeId(), 1)) {
            return "auxproptype";
        } else if (Objects.equals(prop.getFlexTypeId(), 2)) {
            return "asstype";
        } else {
            throw new KDBizException("not support FlexProp " + prop.getName());
        }
    }
}
