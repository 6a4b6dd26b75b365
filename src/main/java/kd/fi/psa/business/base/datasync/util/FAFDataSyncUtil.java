/*
 * Helpers of the data sync: the messages a run leaves in the cache for the page that started it
 * (under "IBA|" + request id), and writing a value into a row by field name, converted to the
 * field's type.
 */
package kd.fi.psa.business.base.datasync.util;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.fi.psa.common.base.cache.DistributeCache;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;

public class FAFDataSyncUtil {
    private static final String KEY_PREFIX = "IBA|";

    public static void updateCacheMessage(DistributeCache cache, long requestId, String message) {
        cache.put(KEY_PREFIX + requestId, message);
    }

    /**
     * The message of a finished run; haveFail tells that some orgs failed.
     */
    public static void updateCacheSuccessMessage(DistributeCache cache, long requestId, String message, boolean haveFail) {
        cache.put(KEY_PREFIX + requestId, (haveFail ? "partSuccess:" : "success:") + message);
    }

    public static void updateCacheErrorMessage(DistributeCache cache, long requestId, String message) {
        cache.put(KEY_PREFIX + requestId, "error:" + message);
    }

    public static void setRowXValue(RowX rowX, String field, Object value, RowMeta rowMeta) {
        setRowXValue(rowX, field, value, rowMeta, true, "");
    }

    /**
     * A field the row does not have, or a value that does not convert to the field's type, is an
     * error when throwException is set and is skipped otherwise. The flag is given by the
     * temporary-table source's functions, so the error names that source, as SyncDataRunnable
     * reads it.
     */
    public static void setRowXValue(RowX rowX, String field, Object value, RowMeta rowMeta, boolean throwException) {
        setRowXValue(rowX, field, value, rowMeta, throwException, DataSourceTypeEnum.TEMPPORARY + " ");
    }

    private static void setRowXValue(RowX rowX, String field, Object value, RowMeta rowMeta, boolean throwException, String source) {
        int index = rowMeta.getFieldIndex(field, false);
        if (index < 0) {
            if (throwException) {
                throw new KDBizException("field not exists: " + field);
            }
            return;
        }
        DataType dataType = rowMeta.getField(index).getDataType();
        try {
            rowX.set(index, DataType.convertValue(dataType, value));
        } catch (RuntimeException ex) {
            if (throwException) {
                throw new KDBizException(source + dataType + "Type dataFormatException: " + field + "=" + value);
            }
        }
    }
}
