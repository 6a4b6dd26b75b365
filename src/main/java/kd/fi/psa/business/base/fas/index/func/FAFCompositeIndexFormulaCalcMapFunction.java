/*
 * Evaluates a composite index's formula on each joined row of its elementary indexes' results for
 * one base value type: the formula, expanded down to elementary indexes (an offset term read from
 * its own offset index), reads each index's value from its column with the type's prefix, a
 * missing value counting as zero. The row keeps its grouping columns, the elementary indexes'
 * columns when the request includes the process, and gets the composite's value (null where the
 * formula divides by zero).
 */
package kd.fi.psa.business.base.fas.index.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.fas.formula.FormulaCalculatorHelper;
import kd.fi.psa.business.base.fas.formula.ParseException;
import kd.fi.psa.business.base.fas.index.IFormulaProcess;
import kd.fi.psa.business.base.fas.index.model.FAFCompositeIndex;
import kd.fi.psa.business.base.formula.FormulaEngine;
import kd.fi.psa.business.base.formula.StringFunctionHelper;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;

public class FAFCompositeIndexFormulaCalcMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private final RowMeta resultRowMeta;
    private final String expression;
    private final Map<String, Integer> variableIndexes = new HashMap<>();
    private final int[] keptIndexes;

    public FAFCompositeIndexFormulaCalcMapFunction(RowMeta rowMeta, IFormulaProcess process, String[] grouper, FAFComparisonMetaEnum cmeta) {
        setSourceRowMeta(rowMeta);
        FAFCompositeIndex index = (FAFCompositeIndex) process;
        this.expression = StringFunctionHelper.getOffsetCalExp(FormulaEngine.parseExpression(index.getIndexformula(), index.getRoot().getAllIndexMap()));
        for (String variable : FormulaEngine.parseVariableNodes(FormulaEngine.parseExpressionOriginalNode(expression))) {
            variableIndexes.put(variable, rowMeta.getFieldIndex(cmeta.getPrefix() + variable, false));
        }
        List<Integer> kept = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        List<String> groups = Arrays.asList(grouper);
        for (String group : grouper) {
            kept.add(rowMeta.getFieldIndex(group));
        }
        if (index.getRoot().isIncludeProcess()) {
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                if (!groups.contains(rowMeta.getField(i).getName())) {
                    kept.add(i);
                }
            }
        }
        for (int i : kept) {
            fields.add(rowMeta.getField(i).copy());
        }
        fields.add(new Field(index.getFieldName(cmeta.getPrefix()), DataType.BigDecimalType));
        this.keptIndexes = kept.stream().mapToInt(Integer::intValue).toArray();
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX map(RowX row) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (int i = 0; i < keptIndexes.length; i++) {
            result.set(i, row.get(keptIndexes[i]));
        }
        Map<String, BigDecimal> variables = new HashMap<>(variableIndexes.size());
        for (Map.Entry<String, Integer> entry : variableIndexes.entrySet()) {
            Object value = entry.getValue() < 0 ? null : row.get(entry.getValue());
            variables.put(entry.getKey(), value == null ? BigDecimal.ZERO : (BigDecimal) DataType.convertValue(DataType.BigDecimalType, value));
        }
        try {
            result.set(keptIndexes.length, FormulaCalculatorHelper.calculate(expression, variables));
        } catch (ArithmeticException ex) {
            result.set(keptIndexes.length, null);
        } catch (ParseException ex) {
            throw FAFUtils.bizExption(ex);
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
