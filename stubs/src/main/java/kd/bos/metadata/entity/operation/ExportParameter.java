// Stand-in for the host platform: how an export operation works (by the list's columns or by a template).
package kd.bos.metadata.entity.operation;

import java.io.Serializable;

public class ExportParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean byList;

    public void setByList(boolean byList) {
        this.byList = byList;
    }
}
