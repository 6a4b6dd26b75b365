/*
 * A model dimension as a sync fills it: a psa_dimension record, or a plain extra field (such as
 * sourcebillid) with its type, and the source field it is read from. A dimension whose source is a
 * flex field also carries that flex field, joined onto the source rows by the flex value's hg.
 * Its values are of the dimension's type (ids, dates or text, see Dimension).
 */
package kd.fi.psa.business.base.datasync.exec.data;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.psa.business.base.algox.FAFJoinLinkInfo;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasource.dynamic.FlexSourceField;

public class DataSyncDimension extends DataSync {
    private static final long serialVersionUID = 1L;

    private final String number;
    private final DataType dataType;
    private String sourceNumber;
    private String selectType;
    private String sourceField;
    private FlexSourceField flexField;
    private transient IDataEntityProperty sourceProperty;

    public DataSyncDimension(DynamicObject dynamic) {
        super(dynamic);
        this.number = dynamic.getString("number");
        this.dataType = new Dimension(dynamic).getDataType();
    }

    public DataSyncDimension(String number, DataType dataType) {
        super(null);
        this.number = number;
        this.dataType = dataType;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public FlexSourceField getFlexField() {
        return flexField;
    }

    /**
     * The flex field the dimension is read from, and the source row's field (flex key + "_" + flex
     * field) that the join fills.
     */
    public void setFlexField(FlexSourceField flexField, String sourceField) {
        this.flexField = flexField;
        this.sourceField = sourceField;
    }

    public FAFJoinLinkInfo getFlexFieldJoinInfo() {
        FAFJoinLinkInfo info = new FAFJoinLinkInfo();
        info.setLeftField(sourceNumber);
        info.setRightField("hg");
        info.addLinkField(sourceField, flexField.getDataType());
        return info;
    }

    public IDataEntityProperty getSourceProperty() {
        return sourceProperty;
    }

    public void setSourceProperty(IDataEntityProperty sourceProperty) {
        this.sourceProperty = sourceProperty;
    }
}
