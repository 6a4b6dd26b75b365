/*
 * Holds index calculation parameters as an insertion-ordered string-keyed map. Typed accessors
 * cover the comparison type, the params and notIn maps keyed by Long, and the match list. The copy
 * constructor gives the new instance its own nested maps and lists, so changing those does not
 * alter the source map.
 */
package kd.fi.psa.business.base.bservice.index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.psa.common.base.common.FAFUtils;

public class IndexCalcParam extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -1577909684917097501L;

    public IndexCalcParam() {
    }

    public IndexCalcParam(Map<String, Object> mixParams) {

        Set<Map.Entry<String, Object>> entries = mixParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            this.put(entry.getKey(), deepCopy(entry.getValue()));
        }

    }

    /**
     * 将集合变对象复制
     */
    @SuppressWarnings("unchecked")
    private Object deepCopy(Object value) {
        // Recursion descends only into Map and List values: each Map becomes a LinkedHashMap and
        // each List an ArrayList, while arrays such as the Object[] values of params, and all
        // other objects, stay shared with the source.
        if (value instanceof Map) {
            Map<?, ?> mmap = (Map<?, ?>) value;
            Map<Object, Object> map = new LinkedHashMap<>(mmap.size());
            Set<? extends Map.Entry<?, ?>> entries = mmap.entrySet();
            for (Map.Entry<?, ?> entry : entries) {
                map.put(entry.getKey(), deepCopy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<?> llist = (List<?>) value;
            List<Object> list = new ArrayList<>(llist.size());
            for (Object obj : llist) {
                list.add(deepCopy(obj));
            }
            return list;
        }

        return value;
    }

    public String getComparisonType() {
        return (String) get("comparisonType");
    }

    public void setComparisonType(String v) {
        this.put("comparisonType", v);
    }

    public Map<Long, Object[]> getParams() {
        // computeIfAbsent stores an empty map when the key is absent or mapped to null, so the
        // returned map can be filled in place; getMatchs and getNotIn behave the same way.
        return FAFUtils.cast(computeIfAbsent("params", s -> new LinkedHashMap<>()));
    }

    public void setParams(Map<Long, Object[]> filterMap) {
        this.put("params", filterMap);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getMatchs() {
        return (List<Map<String, Object>>) FAFUtils.cast(computeIfAbsent("matchs", s -> new ArrayList<>()));
    }

    public void setMatchs(List<Map<String, Object>> matchs) {
        this.put("matchs", matchs);
    }

    public Map<String, Object> findMatch(Long dimPk) {
        List<Map<String, Object>> matchs = this.getMatchs();

        // Returns the first entry in list order whose "dimensionid" equals dimPk by
        // Objects.equals, so a Long key never matches an Integer value; null means no entry
        // matched.
        for (Map<String, Object> match : matchs) {
            if (Objects.equals(dimPk, match.get("dimensionid"))) {
                return match;
            }
        }

        return null;
    }

    public Map<Long, Object[]> getNotIn() {
        return FAFUtils.cast(this.computeIfAbsent("notIn", s -> new LinkedHashMap<>()));
    }

}
