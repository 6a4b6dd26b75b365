/*
 * Small helpers shared across the analysis application.
 */
package kd.fi.psa.common.base.common;

public class FAFUtils {

    /**
     * Unchecked cast to whatever type the call site expects; a wrong guess fails where the value is
     * used, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }
}
