// Stand-in for the host platform: what a field may take part in (import, export, copy).
package kd.bos.entity;

import java.io.Serializable;

public class Features implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean importable = true;
    private boolean exportable = true;
    private boolean copyable = true;

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }
}
