/*
 * What an OLAP server tells about one of its objects: its id and number.
 */
package kd.fi.psa.common.base.olap;

import java.io.Serializable;

public class OlapServerBaseMetaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
