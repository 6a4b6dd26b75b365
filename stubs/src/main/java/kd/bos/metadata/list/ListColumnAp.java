// Stand-in for the host platform: a column of a list layout.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp {
    private static final long serialVersionUID = 1L;
    private String listFieldKey;
    private boolean hyperlink;

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
