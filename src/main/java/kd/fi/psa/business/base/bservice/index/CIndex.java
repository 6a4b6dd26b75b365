/*
 * Builds a composite index from a "psa_fasindex" record whose "indexformulaargs" rows each point
 * to another index. The child indexes are loaded once and cached. The composite is enabled only
 * when every child is enabled. Its dimension list, org and period are derived from the children
 * the first time the base class getters need them, through generatorDimensions.
 */
package kd.fi.psa.business.base.bservice.index;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;

public class CIndex extends Index {

    private static final long serialVersionUID = -9076373851961598747L;

    public static final String entityName = "psa_fasindex";

    /**
     * Filled lazily by getChildIndexMap and never rebuilt; if two rows resolve to indexes with the
     * same number, only the last one is kept.
     */
    private Map<String, Index> childIndexMap;

    private CIndex(DynamicObject dynamic) {
        super(dynamic);
    }

    public static CIndex create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);

        return new CIndex(dynamic);
    }

    public Map<String, Index> getChildIndexMap() {
        if (childIndexMap == null) {
            childIndexMap = new HashMap<>();
            DynamicObjectCollection collection = getDynamic().getDynamicObjectCollection("indexformulaargs");
            for (DynamicObject dynamicObject : collection) {
                Object fbasedataid_id = dynamicObject.get("fbasedataid_id");
                Index index = BusinessDynamicFactory.createIndex(fbasedataid_id);
                childIndexMap.put(index.getNumber(), index);
            }
        }

        return childIndexMap;
    }

    @Override
    public boolean isEnable() {
        Map<String, Index> indexMap = getChildIndexMap();

        // Any disabled child disables the composite before org and period are checked;
        // super.isEnable then runs generatorDimensions if org or period is still unset.
        for (Index value : indexMap.values()) {
            if (!value.isEnable())
                return false;
        }

        return super.isEnable();
    }

    @Override
    protected void generatorDimensions() {
        // dimensions, org and period are those shared by all child indexes
        Map<String, Index> indexMap = getChildIndexMap();

        Collection<Index> values = indexMap.values();
        for (Index index : values) {
            // The first child's list seeds the result and each later child narrows it with
            // retainAll, so only shared dimensions survive; children with [A,B,C] and [B,C,D] give
            // [B,C].
            if (dimensions == null) {
                dimensions = index.getDimensions();
            } else {
                dimensions.retainAll(index.getDimensions());
            }

            // Once two children disagree, the flag drops to false and org stays null for the rest
            // of the loop, so getOrg returns null from then on and isEnable is false; period
            // follows the same rule below.
            if (hasNeceessityOrg) {
                if (org == null) {
                    org = index.getOrg();
                } else {
                    if (!Objects.equals(org, index.getOrg())) {
                        hasNeceessityOrg = false;
                        org = null;
                    }
                }
            }

            if (hasNecessityPeriod) {
                if (period == null) {
                    period = index.getPeriod();
                } else {
                    if (!Objects.equals(period, index.getPeriod())) {
                        hasNecessityPeriod = false;
                        period = null;
                    }
                }
            }
        }

        // org first, then period, others keep their order
        dimensions.sort((o1, o2) -> {
            // Elements are matched by primary key; the stable sort turns [A, period, org] into
            // [org, period, A], and a null org or period skips its step.
            if (org != null) {
                if (org.getPkValue().equals(o1.getPkValue())) {
                    return -1;
                }
                if (org.getPkValue().equals(o2.getPkValue())) {
                    return 1;
                }
            }
            if (period != null) {
                if (period.getPkValue().equals(o1.getPkValue())) {
                    return -1;
                }
                if (period.getPkValue().equals(o2.getPkValue())) {
                    return 1;
                }
            }

            return 0;
        });
    }

}
