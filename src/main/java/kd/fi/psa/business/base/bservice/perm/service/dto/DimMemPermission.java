/*
 * A user's permission on the members of one dimension: all members, or the members in the in
 * set minus those in the notIn set (either set null when it does not apply). notDiff tells that
 * the user may see the dimension undivided, and dpt the kind of that permission (summary).
 */
package kd.fi.psa.business.base.bservice.perm.service.dto;

import java.io.Serializable;
import java.util.Set;

public class DimMemPermission implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean all;
    private boolean notDiff;
    private String dpt;
    private Set<Object> in;
    private Set<Object> notIn;

    public boolean getAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public boolean getNotDiff() {
        return notDiff;
    }

    public void setNotDiff(boolean notDiff) {
        this.notDiff = notDiff;
    }

    public String getDpt() {
        return dpt;
    }

    public void setDpt(String dpt) {
        this.dpt = dpt;
    }

    public Set<Object> getIn() {
        return in;
    }

    public void setIn(Set<Object> in) {
        this.in = in;
    }

    public Set<Object> getNotIn() {
        return notIn;
    }

    public void setNotIn(Set<Object> notIn) {
        this.notIn = notIn;
    }
}
