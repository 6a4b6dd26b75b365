/*
 * One column of an agent index's budget template: a dimension of the index (or the budget target
 * itself, pkId 0, type OTHER) with its id, number, name and dimension type, and by type the
 * number of its base-data source, its assistant-data type, or its enumeration values (value to
 * title). The field number names the column's field.
 */
package kd.fi.psa.business.base.budget.dto;

import java.io.Serializable;
import java.util.Map;

public class AgentIndexBudgetDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long pkId;
    private String number;
    private String name;
    private String type;
    private String fieldNumber;
    private String baseDataSourceNumber;
    private long assistantDataTypeId;
    private Map<String, String> enumMap;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getBaseDataSourceNumber() {
        return baseDataSourceNumber;
    }

    public void setBaseDataSourceNumber(String baseDataSourceNumber) {
        this.baseDataSourceNumber = baseDataSourceNumber;
    }

    public long getAssistantDataTypeId() {
        return assistantDataTypeId;
    }

    public void setAssistantDataTypeId(long assistantDataTypeId) {
        this.assistantDataTypeId = assistantDataTypeId;
    }

    public Map<String, String> getEnumMap() {
        return enumMap;
    }

    public void setEnumMap(Map<String, String> enumMap) {
        this.enumMap = enumMap;
    }
}
