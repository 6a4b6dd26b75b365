/*
 * A column of a model data query result: the field number read from the model table and its
 * display name.
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.io.Serializable;

public class DataColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;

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
}
