// Stand-in for the host platform: the event that asks whether a report list is a tree.
package kd.bos.report.events;

import java.util.EventObject;

public class TreeReportListEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean treeReportList;

    public TreeReportListEvent(Object source) {
        super(source);
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }
}
