/*
 * Base index over a business record, holding an org, a period and a dimension list that are
 * derived lazily. Each getter calls generatorDimensions while its value is null. That hook does
 * nothing here, so a plain Index reports no org or period and is never enabled; subclasses fill
 * the fields.
 */
package kd.fi.psa.business.base.bservice.index;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.data.BusinessDynamic;

public class Index extends BusinessDynamic {

    private static final long serialVersionUID = 7081081519159175495L;

    protected Dimension org;

    protected Dimension period;
    protected List<Dimension> dimensions;

    /**
     * Clearing either flag makes the matching getter return null at once, without rerunning
     * generatorDimensions.
     */
    protected boolean hasNeceessityOrg = true;
    protected boolean hasNecessityPeriod = true;

    public Index(DynamicObject dynamic) {
        super(dynamic);
    }

    public boolean isEnable() {
        return getOrg() != null && getPeriod() != null;
    }

    public Long getSystemPk() {
        return getDynamic().getLong("system_id");
    }

    public Dimension getOrg() {
        if (!hasNeceessityOrg) {
            return null;
        }
        if (org == null) {
            generatorDimensions();
        }
        return org;
    }

    public Dimension getPeriod() {
        if (!hasNecessityPeriod) {
            return null;
        }
        if (period == null) {
            generatorDimensions();
        }
        return period;
    }

    public List<Dimension> getDimensions() {
        if (this.dimensions == null) {
            generatorDimensions();
        }

        return dimensions;
    }

    protected void generatorDimensions() {
    }

    /**
     * Dimensions with the same ID collapse into one entry of the set.
     */
    public Set<Long> getDimensionPks() {
        return getDimensions().stream().map(Dimension::getID).collect(Collectors.toSet());
    }
}
