/*
 * Evaluates formula text to BigDecimal and checks formula syntax with a dry run. calculate rejects
 * blank text, evaluates through cal, and turns any zero result into 0.0. tryCalculate parses the
 * formula and binds every variable to 1. If offset functions appear, it first validates them,
 * rewrites the expression through StringFunctionHelper and binds the rewritten offset terms to 1
 * as well. The dry run ignores arithmetic errors, so only parse and engine failures reach the
 * caller. cal converts whatever FormulaEngine returns into BigDecimal.
 */
package kd.fi.psa.business.base.fas.formula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.psa.business.base.formula.FormulaEngine;
import kd.fi.psa.business.base.formula.StringFunctionHelper;
import kd.fi.psa.business.base.formula.node.ConstantNode;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.business.base.formula.node.FunctionNode;

/**
 * @description <h1>注意：公式计算底层需要根据实际情况和预期精准提供值类型</h1>
 **/
public class FormulaCalculatorHelper {

    /**
     * This is the inclusive lower bound for the second offset argument; checkOffSetFunction
     * enforces it together with OFFSET_MXN.
     */
    public static final int OFFSET_MIN = -24;

    public static final int OFFSET_MXN = 24;

    public static BigDecimal calculate(String expr, Map<String, BigDecimal> params) throws Error, ArithmeticException, ParseException {
        if (StringUtils.isBlank(expr)) {
            throw new ParseException(ResManager.loadKDString("计算公式不能为空", "FormulaCalculatorHelper_0", "fi-psa-business", new Object[0]));
        }
        BigDecimal cal = cal(expr, params);
        // compareTo ignores scale, so 0, 0.00 and -0.0 all come back as the same 0.0 value with
        // scale 1.
        if (cal != null && cal.compareTo(BigDecimal.ZERO) == 0) {
            return new BigDecimal("0.0");
        }
        return cal;
    }

    public static void tryCalculate(String expr) throws Error, ParseException {
        if(StringUtils.isBlank(expr)){
            throw new ParseException(ResManager.loadKDString("计算公式不能为空", "FormulaCalculatorHelper_0", "fi-psa-business", new Object[0]));
        }
        Map<String, BigDecimal> tryCalParams = new HashMap<>();
        ExpressionNode expressionNode = FormulaEngine.parseExpressionOriginalNode(expr);
        List<String> variableNodes = FormulaEngine.parseVariableNodes(expressionNode);
        // Every variable gets 1 as a dummy value, because only the syntax matters here, not the
        // real figures.
        variableNodes.forEach((variableName -> tryCalParams.putIfAbsent(variableName, BigDecimal.ONE)));
        String offsetCalExp = expr;
        Set<FunctionNode> offSetFunction = FormulaEngine.getOffSetFunction(expressionNode);
        if(!offSetFunction.isEmpty()){
            checkOffSetFunction(offSetFunction);
            // Once offsets exist, the rewritten expression is the one evaluated, never the
            // original text.
            offsetCalExp = StringFunctionHelper.getOffsetCalExp(expr);
            Set<String> allOffsetCalExps = StringFunctionHelper.getAllOffsetCalExps(expr);
            // The rewritten offset terms are variables in that expression, so each one needs a
            // dummy value or the evaluation cannot bind it.
            allOffsetCalExps.forEach(offsetExp -> tryCalParams.putIfAbsent(offsetExp, BigDecimal.ONE));
        }
        try {
            cal(offsetCalExp, tryCalParams);
        } catch (ArithmeticException e) {
            // 试算仅校验公式语法，试算值导致的运算异常忽略
        }

    }

    private static BigDecimal cal(String expr, Map<String, BigDecimal> params) throws Error, ArithmeticException, ParseException {
        Object val = FormulaEngine.evaluateExpression(expr, params);
        if (val instanceof Double) {
            Double dVal = (Double)val;
            // A NaN or infinite double, for example from dividing by zero in double arithmetic,
            // becomes an ArithmeticException instead of a result.
            if (dVal.isNaN() || dVal.isInfinite()) {
                throw new ArithmeticException();
            } else {
                // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 rather than
                // its long binary expansion.
                return BigDecimal.valueOf(((Double)val).doubleValue());
            }
        } else {
            // Non-double results are parsed from their string form, so that text must be a valid
            // decimal.
            return new BigDecimal(val.toString());
        }
    }

    private static void checkOffSetFunction(Set<FunctionNode> functions) throws ParseException {
        for (FunctionNode node : functions) {
            List<ExpressionNode> arguments = node.getArguments();
            // An offset call needs exactly two arguments, and the second must be a constant. For
            // example, offset(x, 3) passes, while offset(x, y) and offset(x) are rejected.
            if (arguments.size() != 2) {
                throw new ParseException(ResManager.loadKDString("offset函数参数格式不对。", "FormulaCalculatorHelper_1", "fi-psa-business", new Object[0]));
            }
            ExpressionNode valueNode = arguments.get(1);
            if (valueNode instanceof ConstantNode) {
                // toBigInteger drops any fraction before the range check. For example, 2.7 becomes
                // 2 and is accepted, while 30 fails against [-24, 24].
                int period = ((ConstantNode) valueNode).getValue().toBigInteger().intValue();
                if(period < OFFSET_MIN || period > OFFSET_MXN){
                    throw new ParseException(ResManager.loadKDString("offset函数偏移量范围需要在[-24,24]之间。", "FormulaCalculatorHelper_2", "fi-psa-business", new Object[0]));
                }
            }else {
                throw new ParseException(ResManager.loadKDString("offset函数参数格式不对。", "FormulaCalculatorHelper_1", "fi-psa-business", new Object[0]));
            }
        }
    }

}
