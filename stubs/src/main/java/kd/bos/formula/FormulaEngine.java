// Stand-in for the host platform: the Excel-style formula engine (arithmetic, comparisons, and/or/not, IF).
package kd.bos.formula;

import java.util.Map;

import kd.bos.kscript.runtime.Interpreter;

public class FormulaEngine {
    /**
     * Evaluates the formula with the given variables (names may hold dots, e.g. "org.id"): a Boolean
     * for a condition, a BigDecimal, a string or a variable's own value otherwise. Failures throw
     * InterpreterException.
     */
    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        return Interpreter.evaluate(formula, variables);
    }
}
