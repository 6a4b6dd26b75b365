/*
 * Checks that FormulaCalculatorHelper.calculate evaluates a formula against named BigDecimal
 * values, and that tryCalculate only validates a formula's form. Blank text and an offset shift
 * that is not a constant within ±24 are refused with ParseException; a division by zero throws
 * only in calculate.
 */
package kd.fi.psa.business.base.fas.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormulaCalculatorHelperTest {

    /**
     * Pairs alternate name and value; each value goes through toString into a BigDecimal.
     */
    private static Map<String, BigDecimal> values(Object... pairs) {
        Map<String, BigDecimal> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], new BigDecimal(pairs[i + 1].toString()));
        }
        return map;
    }

    @Test
    void calculatesAndTriesFormulas() throws Exception {
        // With a = 3 and b = 1, a*2+b gives 3 * 2 + 1 = 7; compareTo ignores scale.
        assertEquals(0, new BigDecimal("7").compareTo(FormulaCalculatorHelper.calculate("a*2+b", values("a", 3, "b", 1))));
        FormulaCalculatorHelper.tryCalculate("a+offset(b,-1)");
        // A shift of 30 lies outside the allowed ±24.
        assertThrows(ParseException.class, () -> FormulaCalculatorHelper.tryCalculate("offset(b,30)"));
    }

    @Test
    void blankTextDivisionByZeroAndZeroTakeTheirOwnPaths() throws Exception {
        assertThrows(ParseException.class, () -> FormulaCalculatorHelper.calculate(" ", values()));
        // b - 1 is 0 here, so calculate throws ArithmeticException.
        assertThrows(ArithmeticException.class, () -> FormulaCalculatorHelper.calculate("a/(b-1)", values("a", 2, "b", 1)));
        // equals checks scale, so the result must be exactly 0.0, with one decimal place, and not
        // 0.
        assertEquals(new BigDecimal("0.0"), FormulaCalculatorHelper.calculate("a-b", values("a", 2, "b", 2)));
        // the dry run gives every variable 1, and the division by zero that makes is ignored
        FormulaCalculatorHelper.tryCalculate("a/(b-1)");
        // An expression cut off after the operator fails with a RuntimeException.
        assertThrows(RuntimeException.class, () -> FormulaCalculatorHelper.calculate("a+", values("a", 1)));
    }

    @Test
    void offsetShiftMustBeAConstantWithinTwoYears() throws Exception {
        // Shifts of exactly 24 and -24 pass, so both bounds are inclusive.
        FormulaCalculatorHelper.tryCalculate("offset(b,24)+offset(b,-24)");
        assertThrows(ParseException.class, () -> FormulaCalculatorHelper.tryCalculate("a+offset(b,25)"));
        assertThrows(ParseException.class, () -> FormulaCalculatorHelper.tryCalculate("offset(b,-25)"));
        // The shift must be a constant: a variable or a missing second argument is refused.
        assertThrows(ParseException.class, () -> FormulaCalculatorHelper.tryCalculate("offset(b,a)"));
        assertThrows(ParseException.class, () -> FormulaCalculatorHelper.tryCalculate("offset(b)"));
    }
}
