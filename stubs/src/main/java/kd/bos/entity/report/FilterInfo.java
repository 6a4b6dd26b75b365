// Stand-in for the host platform: the filter a report's user chose; the project only passes it on.
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
