/*
 * Number helpers: sum adds the values that are not null, and is null when all of them are.
 */
package kd.fi.psa.common.base.util;

import java.math.BigDecimal;

public class NumberUtils {

    private NumberUtils() {
    }

    public static BigDecimal sum(BigDecimal... values) {
        BigDecimal sum = null;
        if (values != null) {
            for (BigDecimal value : values) {
                if (value != null) {
                    sum = sum == null ? value : sum.add(value);
                }
            }
        }
        return sum;
    }
}
