// Stand-in for the host platform: the Excel-style formula engine. The formula is evaluated by the
// embedded database, as an expression over one row that holds the variables (SQL syntax: arithmetic,
// comparisons, and/or/not, case when, power(a, b)), in one query without a table of its own.
package kd.bos.formula;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowEvaluator;
import kd.bos.algo.RowMeta;
import kd.bos.kscript.runtime.InterpreterException;

public class FormulaEngine {
    /**
     * Evaluates the formula with the given variables (names may hold dots, e.g. "org.id"): a Boolean
     * for a condition, a number or a string otherwise. Failures throw InterpreterException; a
     * division by zero has an ArithmeticException as its cause.
     */
    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        Field[] fields = new Field[variables.size()];
        Object[] row = new Object[variables.size()];
        int i = 0;
        for (Map.Entry<String, Object> variable : variables.entrySet()) {
            fields[i] = new Field(variable.getKey(), dataType(variable.getValue()));
            row[i++] = variable.getValue();
        }
        try {
            return RowEvaluator.evaluate(new RowMeta(fields), row, formula);
        } catch (AlgoException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof SQLException && "22012".equals(((SQLException) cause).getSQLState())) {
                    throw new InterpreterException(formula, new ArithmeticException("Division by zero"));
                }
            }
            throw new InterpreterException(e.getMessage(), e);
        }
    }

    private static DataType dataType(Object value) {
        if (value instanceof String) {
            return DataType.StringType;
        }
        if (value instanceof Long) {
            return DataType.LongType;
        }
        if (value instanceof Integer) {
            return DataType.IntegerType;
        }
        if (value instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (value instanceof Date) {
            return DataType.TimestampType;
        }
        return value == null || value instanceof BigDecimal ? DataType.BigDecimalType : DataType.StringType;
    }
}
