/*
 * Links one value of an index to the column of the index result it is read from: the index, its
 * value type (comparison code), the column key and, once resolved against the result's row
 * meta, the column index.
 */
package kd.fi.psa.business.base.bservice.index;

import java.io.Serializable;

public class IndexValueLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long indexPk;
    private String valueType;
    private String columnKey;
    private int columnIndex;

    public Long getIndexPk() {
        return indexPk;
    }

    public void setIndexPk(Long indexPk) {
        this.indexPk = indexPk;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }
}
