/*
 * A composite index: its value is calculated from a formula over other indexes' numbers.
 */
package kd.fi.psa.business.base.fas.index.model;

public class FAFCompositeIndex extends FAFIndex {
    private String indexformula;

    public FAFCompositeIndex(FAFIndex root, Object pkValue) {
        super(root, pkValue);
    }

    public String getIndexformula() {
        return indexformula;
    }

    public void setIndexformula(String indexformula) {
        this.indexformula = indexformula;
    }
}
