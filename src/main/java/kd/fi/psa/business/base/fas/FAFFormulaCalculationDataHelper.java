/*
 * Checks and translates analytical formula expressions for an analysis system. Translation first
 * runs a trial calculation to catch syntax errors. It then parses the variable tokens and looks up
 * index names for those numbers within the given system. Each known number is replaced by its name
 * in the formatted expression, and the method rejects unknown tokens as well as formulas made only
 * of constants.
 */
package kd.fi.psa.business.base.fas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.fas.formula.FormulaCalculatorHelper;
import kd.fi.psa.business.base.fas.formula.ParseException;
import kd.fi.psa.business.base.formula.FormulaEngine;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.common.base.fas.exception.FAFFormulaTranslationException;

public class FAFFormulaCalculationDataHelper {

    public static String translateFormulaExpression(String expression, Long systemId) throws FAFFormulaTranslationException {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        try {
            // A trial calculation is used only as a syntax check. Error is caught as well as
            // ParseException, and the message of the cause is preferred when there is one.
            FormulaCalculatorHelper.tryCalculate(expression);
        } catch (Error | ParseException exception) {
            throw new FAFFormulaTranslationException(
                    String.format( ResManager.loadKDString("语法错误：%1$s%2$s。", "FAFFormulaCalculationDataHelper_0", "fi-psa-business", new Object[0]), "",
                            exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()) );
        }

        ExpressionNode originalNode = FormulaEngine.parseExpressionOriginalNode(expression);
        // tokenSet holds the variable names exactly as the parser returns them; they are matched
        // against index numbers below.
        List<String> tokenSet = FormulaEngine.parseVariableNodes(originalNode);
        Map<String, String> mapKeyName = new LinkedHashMap<>();

        // The lookup is limited to indexes of systemId, so a number that exists only in another
        // system counts as an unknown token.
        QFilter qFilter = new QFilter("system", "=", systemId)
                .and("number", "in", tokenSet);
        try ( DataSet dataSet = QueryServiceHelper.queryDataSet("psa_index_formula", "psa_fasindex", "number,name", qFilter.toArray(), null); ) {
            for (Row row : dataSet) {
                mapKeyName.put(row.getString("number"), row.getString("name"));
            }
        }
        boolean existIndexNumber = false;
        List<String> nonIndexNumberList = new ArrayList<>();
        // Replacement runs on the formatted text, so the whitespace boundaries in the regex below
        // match its spacing. If formatting returns the original (see formatFormulaExpression), the
        // raw spacing applies instead.
        expression = formatFormulaExpression(expression);
        String expressionDesc = expression;
        for (String token : tokenSet) {
            String name = mapKeyName.get(token);
            if (StringUtils.isNotBlank(name)) {
                // A token matches only when it is preceded by whitespace or the start, and
                // followed by whitespace, the end or an arithmetic operator. For example, with A1
                // named "Revenue", "A1 + A12" becomes "Revenue + A12": A12 stays untouched because
                // A1 is followed there by "2".
                String regex = "(?<=\\s|^)" + token + "(?=\\s|$|[+\\-*/])";
                expressionDesc = expressionDesc.replaceAll(regex, Matcher.quoteReplacement(name));

                existIndexNumber = true;
                continue;
            }

            // Every unmatched token is collected first, so the error lists all of them at once,
            // joined by a full-width comma.
            nonIndexNumberList.add(token);
        }
        if (!CollectionUtils.isEmpty(nonIndexNumberList)) {
            throw new FAFFormulaTranslationException(
                    String.format( ResManager.loadKDString("语法错误：“%1$s”存在不合法参数 （%2$s）。", "FAFFormulaCalculationDataHelper_1", "fi-psa-business", new Object[0]), "",
                            String.join("，", nonIndexNumberList)) );
        }

        // This also triggers when the expression has no variables at all, for example "1+2",
        // because no token ever set the flag.
        if (!existIndexNumber) {
            throw new FAFFormulaTranslationException(
                    String.format( ResManager.loadKDString("语法错误：“%s”不支持纯常量公式计算。", "FAFFormulaCalculationDataHelper_2", "fi-psa-business", new Object[0]), "") );
        }

        return expressionDesc;
    }

    public static String formatFormulaExpression(String formulaExpression) {
        if (StringUtils.isBlank(formulaExpression)) {
            return "";
        }

        String formatFormulaExpression;
        try {
            formatFormulaExpression = FormulaEngine.formatExpression(formulaExpression);
        } catch (Error e) {
            throw new FAFFormulaTranslationException(
                    String.format( ResManager.loadKDString("公式解析异常，格式化失败 ：%s。", "FAFFormulaCalculationDataHelper_3", "fi-psa-business", new Object[0]), (e.getCause() != null ? e.getCause().getMessage() : e.getMessage())) );
        }
        // 格式化结果过长时保留原表达式
        return formatFormulaExpression.length() >= 500 ? formulaExpression : formatFormulaExpression;
    }

    public static List<String> getVariateNumberInFormula(String formulaExpression) {
        if (StringUtils.isBlank(formulaExpression)) {
            return new ArrayList<>();
        }

        // Returns the variable tokens of the expression; a blank expression gives a new empty list
        // without parsing.
        return FormulaEngine.parseVariableNodes(FormulaEngine.parseExpressionOriginalNode(formulaExpression));
    }

}
