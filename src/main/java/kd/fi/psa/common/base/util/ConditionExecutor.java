/*
 * Evaluates a CalculateCondition on one source row.
 */
package kd.fi.psa.common.base.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;

/**
 * Only static methods: exeMeasureCondition reads the row through the given RowMeta and passes each
 * filter row to test, which in turn relies on same for the equality operators.
 */
public class ConditionExecutor {

    /**
     * The measure field's value when the row passes every filter row, zero when it does not.
     */
    public static BigDecimal exeMeasureCondition(RowX row, CalculateCondition condition, RowMeta rowMeta) {
        // Filter rows are checked in list order and the first failing one returns zero at once, so
        // the measure field is read only for rows that pass all of them; an empty filter list
        // always passes.
        for (Map<String, Object> filter : condition.getFilter()) {
            Object value = row.get(rowMeta.getFieldIndex((String) filter.get("field")));
            Object expected = filter.get("value");
            // A single value is wrapped in a one-element list so every operator can read
            // values.get(0); a collection is copied. For "in" with ["a", "b"], a row value "b"
            // passes.
            List<?> values = expected instanceof Collection ? new ArrayList<>((Collection<?>) expected) : Collections.singletonList(expected);
            // The operator is trimmed and lower-cased, so " IN " works as "in"; a missing compare
            // becomes "null" and ends in the exception below.
            if (!test(value, String.valueOf(filter.get("compare")).trim().toLowerCase(), values)) {
                return BigDecimal.ZERO;
            }
        }
        Object measure = row.get(rowMeta.getFieldIndex(condition.getMeasure()));
        return measure == null ? BigDecimal.ZERO : (BigDecimal) DataType.convertValue(DataType.BigDecimalType, measure);
    }

    private static boolean test(Object value, String compare, List<?> values) {
        switch (compare) {
            case "in":
                return values.stream().anyMatch(v -> same(value, v));
            case "not in":
                return values.stream().noneMatch(v -> same(value, v));
            case "like":
                // The pattern text is quoted whole, and each % closes the quote, inserts .* and
                // reopens it, so "1001%" matches "100102" but not "21001". Only the first value is
                // used, and a null row value never matches.
                return value != null && Pattern.matches(Pattern.quote(String.valueOf(values.get(0))).replace("%", "\\E.*\\Q"), String.valueOf(value));
            case "=":
                return same(value, values.get(0));
            case "<>":
                return !same(value, values.get(0));
            default:
                break;
        }
        // Ordering operators fail on a null on either side instead of throwing.
        if (value == null || values.get(0) == null) {
            return false;
        }
        // Both sides are parsed as BigDecimal from their text, so a row value of 10.50 against
        // "10" gives order 1 and ">" passes; text that is not a number throws.
        int order = new BigDecimal(String.valueOf(value)).compareTo(new BigDecimal(String.valueOf(values.get(0))));
        switch (compare) {
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            default:
                throw new KDBizException("not support compare type: " + compare);
        }
    }

    private static boolean same(Object value, Object expected) {
        if (value instanceof Number && expected != null) {
            // A numeric row value is compared by BigDecimal.compareTo, which ignores scale: 1.0
            // and "1" are the same.
            return new BigDecimal(String.valueOf(value)).compareTo(new BigDecimal(String.valueOf(expected))) == 0;
        }
        // Otherwise both sides are compared as text, and null equals only null.
        return Objects.equals(value == null ? null : String.valueOf(value), expected == null ? null : String.valueOf(expected));
    }
}
