// Stand-in for the host platform: the ids a linked list is limited to.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LinkQueryPkIdCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Object> pkIds = new ArrayList<>();

    public void addLinkQueryPkId(Object pkId) {
        pkIds.add(pkId);
    }
}
