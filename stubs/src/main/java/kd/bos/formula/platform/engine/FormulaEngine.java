// Stand-in for the host platform: the numeric formula engine (+ - * /, brackets, power(a, b), named
// variables), evaluated by the embedded database.
package kd.bos.formula.platform.engine;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.kscript.runtime.InterpreterException;

public class FormulaEngine {
    /**
     * Evaluates the formula with the given variable values. Any failure is a RunFormulaException
     * around the InterpreterException, which holds an ArithmeticException (a division by zero) as
     * its own cause.
     */
    public static Object runFormula(String formula, Map<String, BigDecimal> variables) {
        try {
            return kd.bos.formula.FormulaEngine.execExcelFormula(formula, new HashMap<String, Object>(variables));
        } catch (InterpreterException e) {
            throw new RunFormulaException(e.getMessage() + ": " + formula, e);
        }
    }
}
