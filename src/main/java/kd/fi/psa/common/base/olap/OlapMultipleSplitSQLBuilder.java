/*
 * Splits the select of an extraction into one select per member of a dimension (the period), so
 * that each part is fetched by its own job. Each part keeps the common filters and filters the
 * split dimension to its one member.
 */
package kd.fi.psa.common.base.olap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OlapMultipleSplitSQLBuilder implements Iterator<OlapSQLBuilder>, Serializable {
    private static final long serialVersionUID = 1L;

    private final List<OlapSQLBuilder> builders = new ArrayList<>();
    private int pos = 0;

    public OlapMultipleSplitSQLBuilder(OlapSQLBuilder template, String splitDim) {
        Set<String> members = template.getFilters().get(splitDim);
        if (members == null) {
            builders.add(template);
            return;
        }
        for (String member : members) {
            OlapSQLBuilder builder = new OlapSQLBuilder(template.getCatalog(), template.getService(), template.getSelectDims());
            for (Map.Entry<String, Set<String>> filter : template.getFilters().entrySet()) {
                builder.addFilter(filter.getKey(), splitDim.equals(filter.getKey()) ? Collections.singleton(member) : filter.getValue());
            }
            builders.add(builder);
        }
    }

    /**
     * All the parts, without moving through them.
     */
    public List<OlapSQLBuilder> getBuilders() {
        return builders;
    }

    @Override
    public boolean hasNext() {
        return pos < builders.size();
    }

    @Override
    public OlapSQLBuilder next() {
        return builders.get(pos++);
    }
}
