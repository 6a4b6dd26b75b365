/*
 * A filter of a consolidation data request: a dimension, a member scope code and the member
 * numbers the scope is taken around. Two filters are equal when they filter the same dimension,
 * so a set holds at most one filter per dimension and the first one added wins.
 */
package kd.fi.psa.business.base.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BcmApiFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String dim;
    private final String scope;
    private final List<String> val = new ArrayList<>();

    public BcmApiFilter(String dim, String scope) {
        this.dim = dim;
        this.scope = scope;
    }

    public String getDim() {
        return dim;
    }

    public String getScope() {
        return scope;
    }

    public List<String> getVal() {
        return val;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(dim, ((BcmApiFilter) o).dim);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dim);
    }
}
