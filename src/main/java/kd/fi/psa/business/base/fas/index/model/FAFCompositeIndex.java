/*
 * A composite index: its value is calculated from a formula over other indexes' numbers. The
 * formula's arguments are nodes of the tree; the calculation aggregates the tree's elementary
 * indexes and evaluates the formula, expanded down to them, on their joined results. The set of
 * composite keys met on the way down guards against circular references.
 */
package kd.fi.psa.business.base.fas.index.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.fas.index.IAggregateProcess;
import kd.fi.psa.business.base.fas.index.IFormulaProcess;

public class FAFCompositeIndex extends FAFIndex implements IFormulaProcess {
    private String indexformula;
    private Set<Object> dependencyIndex;
    private List<FAFIndex> indexformulaargs = Collections.emptyList();

    public FAFCompositeIndex(FAFIndex root, Object pkValue) {
        super(root, pkValue);
    }

    public String getIndexformula() {
        return indexformula;
    }

    public void setIndexformula(String indexformula) {
        this.indexformula = indexformula;
    }

    public Set<Object> getDependencyIndex() {
        return dependencyIndex;
    }

    public void setDependencyIndex(Set<Object> dependencyIndex) {
        this.dependencyIndex = dependencyIndex;
    }

    public void setIndexformulaargs(List<FAFIndex> indexformulaargs) {
        this.indexformulaargs = indexformulaargs;
    }

    /**
     * The dimensions every argument has, in the first argument's order.
     */
    @Override
    public List<DynamicObject> getDimensions() {
        Map<Object, DynamicObject> common = null;
        for (FAFIndex arg : indexformulaargs) {
            Map<Object, DynamicObject> dims = new LinkedHashMap<>();
            for (DynamicObject dimension : arg.getDimensions()) {
                dims.put(dimension.getPkValue(), dimension);
            }
            if (common == null) {
                common = dims;
            } else {
                common.keySet().retainAll(dims.keySet());
            }
        }
        return common == null ? new ArrayList<>() : new ArrayList<>(common.values());
    }

    /**
     * The tree's elementary indexes (offset indexes included).
     */
    @Override
    public List<IAggregateProcess> getAllAggregateProcess() {
        List<IAggregateProcess> list = new ArrayList<>();
        for (FAFIndex index : getRoot().getElementaryIndexMap().values()) {
            if (index instanceof IAggregateProcess) {
                list.add((IAggregateProcess) index);
            }
        }
        return list;
    }
}
