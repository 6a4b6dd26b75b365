// Stand-in for the host platform's OLAP server: a select over a cube (the dimensions and measures it
// returns, and the members each filtered dimension is kept to).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectCommandInfo {
    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final Map<String, Set<String>> filters = new LinkedHashMap<>();

    public void addDims(String... dims) {
        this.dims.addAll(Arrays.asList(dims));
    }

    public void addMeasures(String... measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public void addFilter(String dim, String... members) {
        filters.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(Arrays.asList(members));
    }

    public List<String> getDims() {
        return dims;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public Map<String, Set<String>> getFilters() {
        return filters;
    }
}
