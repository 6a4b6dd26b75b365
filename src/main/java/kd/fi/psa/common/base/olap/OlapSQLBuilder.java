/*
 * One select over an OLAP cube: the cube (catalog) and its service, the dimensions returned, and the
 * members each filtered dimension is kept to.
 */
package kd.fi.psa.common.base.olap;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

public class OlapSQLBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String catalog;
    private final OlapFromServiceEnum service;
    private final String[] selectDims;
    private final Map<String, Set<String>> filters = new LinkedHashMap<>();

    public OlapSQLBuilder(String catalog, OlapFromServiceEnum service, String[] selectDims) {
        this.catalog = catalog;
        this.service = service;
        this.selectDims = selectDims;
    }

    public OlapSQLBuilder addFilter(String dim, Set<String> members) {
        filters.put(dim, members);
        return this;
    }

    public String getCatalog() {
        return catalog;
    }

    public OlapFromServiceEnum getService() {
        return service;
    }

    public String[] getSelectDims() {
        return selectDims;
    }

    public Map<String, Set<String>> getFilters() {
        return filters;
    }
}
