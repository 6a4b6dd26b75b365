// Stand-in for the host platform: the parameters a list is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }
}
