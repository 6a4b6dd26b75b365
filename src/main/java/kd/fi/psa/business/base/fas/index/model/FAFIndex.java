/*
 * A node of an analysis-index tree built for one request: the root index and, below it, the
 * indexes a composite formula uses. Each node keeps its record's primary key and the tree's root
 * (a root node is its own root).
 */
package kd.fi.psa.business.base.fas.index.model;

public abstract class FAFIndex {
    private final FAFIndex root;
    private final Object pkValue;

    protected FAFIndex(FAFIndex root, Object pkValue) {
        this.root = root;
        this.pkValue = pkValue;
    }

    public FAFIndex getRoot() {
        return root == null ? this : root;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
