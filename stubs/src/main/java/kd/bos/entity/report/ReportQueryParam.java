// Stand-in for the host platform: a report's query: its filter, custom filters and custom parameters.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final FilterInfo filter = new FilterInfo();
    private final List<QFilter> customFilter = new ArrayList<>();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
