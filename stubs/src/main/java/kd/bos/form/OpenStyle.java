// Stand-in for the host platform: where and how a form opens.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
