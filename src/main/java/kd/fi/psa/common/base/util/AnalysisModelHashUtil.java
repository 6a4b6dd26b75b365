/*
 * The dimension hash of analysis-model rows (column fdimhash).
 */
package kd.fi.psa.common.base.util;

import kd.bos.entity.EntityMetadataCache;

public class AnalysisModelHashUtil {

    /**
     * Whether the model table's entity has the dimhash field.
     */
    public static boolean isModelContainsDimHash(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().containsKey("dimhash");
    }
}
