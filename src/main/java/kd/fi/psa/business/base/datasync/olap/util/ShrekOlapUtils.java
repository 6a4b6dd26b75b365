/*
 * Helpers for the OLAP readers and connections of a cube extraction.
 */
package kd.fi.psa.business.base.datasync.olap.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ShrekOlapUtils {
    private static final Log logger = LogFactory.getLog(ShrekOlapUtils.class);

    /**
     * Closes a reader or connection; null and anything that cannot be closed are skipped, and a
     * failure to close is only logged.
     */
    public static void close(Object closeable) {
        if (closeable instanceof AutoCloseable) {
            try {
                ((AutoCloseable) closeable).close();
            } catch (Exception e) {
                logger.error("olap close error", e);
            }
        }
    }
}
