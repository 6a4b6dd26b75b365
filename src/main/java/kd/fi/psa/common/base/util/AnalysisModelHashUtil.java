/*
 * The dimension hash of analysis-model rows (column fdimhash): the MD5 (hex) of the row's values of
 * the given dimensions, in order, joined by "|".
 */
package kd.fi.psa.common.base.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.entity.EntityMetadataCache;

public class AnalysisModelHashUtil {

    /**
     * Whether the model table's entity has the dimhash field.
     */
    public static boolean isModelContainsDimHash(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().containsKey("dimhash");
    }

    public static String calculateDimHash(RowMeta rowMeta, RowX row, List<String> dimensions) {
        StringBuilder text = new StringBuilder();
        for (String dimension : dimensions) {
            text.append(row.get(rowMeta.getFieldIndex(dimension))).append('|');
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
