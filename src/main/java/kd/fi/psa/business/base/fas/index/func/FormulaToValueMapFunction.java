/*
 * Computes one formula value per row for an aggregation process. Each row is reduced to the
 * process's grouper columns plus a BigDecimal column named "_formula_val". The constructor
 * resolves formula variables and grouper columns to source indices and builds the result layout.
 * `map` copies the grouper values, evaluates the formula and converts the result to BigDecimal.
 * Any failure is logged and raised as a `KDBizException` that reports the formula and its
 * variables.
 */
package kd.fi.psa.business.base.fas.index.func;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.fas.index.IAggregateProcess;
import kd.fi.psa.common.base.bservice.BusinessCRFormula;

public class FormulaToValueMapFunction extends MapFunction
{
  /**
   * Name of the appended result column; the constructor uses the same literal when it builds the
   * field.
   */
  public static final String _KEY_CALC = "_formula_val";
  private static final long serialVersionUID = 1L;
  private final RowMeta resultRowMeta;
  private final String formula;
  private final Map<String, Integer> indexMap;
  /**
   * Source index of each grouper column, in grouper order, so result slot i holds grouper[i].
   */
  private final Integer[] index_grouper;
  
  public FormulaToValueMapFunction(RowMeta rowMeta, IAggregateProcess process)
  {
    super();
    BusinessCRFormula crFormula = process.getCrFormula();
    this.formula = crFormula.getExpression();
    this.indexMap = new LinkedHashMap(crFormula.getSymboFields().length);
    for (String fields : crFormula.getSymboFields()) {
      // "xxx.id" variables are read from the "xxx" column
      String key;
      // Variables ending in ".id" read the column without that suffix but keep their full name in
      // the variable map.
      if (fields.endsWith(".id")) {
        key = fields.substring(0, fields.length() - 3);
      } else {
        key = fields;
      }
      this.indexMap.put(fields, Integer.valueOf(rowMeta.getFieldIndex(key, true)));
    }
    String[] grouper = process.grouper();
    this.index_grouper = new Integer[grouper.length];
    // result row: grouper columns followed by the formula value
    Field[] newFields = new Field[grouper.length + 1];
    for (int i = 0; i < grouper.length; i++) {
      newFields[i] = rowMeta.getField(grouper[i]).copy();
      this.index_grouper[i] = Integer.valueOf(rowMeta.getFieldIndex(grouper[i]));
    }
    newFields[(newFields.length - 1)] = new Field("_formula_val", DataType.BigDecimalType);
    this.resultRowMeta = new RowMeta(newFields);
  }
  

  public RowX map(RowX rowX)
  {
    // The new row is sized to the result layout, not to the source row.
    RowX newRow = new RowX(getResultRowMeta().getFieldCount());
    Map<String, Object> variableMap = new HashMap(this.indexMap.size());
    Set<Map.Entry<String, Integer>> entries = this.indexMap.entrySet();
    for (Map.Entry<String, Integer> entry : entries) {
      variableMap.put(entry.getKey(), rowX.get(((Integer)entry.getValue()).intValue()));
    }
    try {
      for (int i = 0; i < this.index_grouper.length; i++) {
        newRow.set(i, rowX.get(this.index_grouper[i].intValue()));
      }
      Object object = FormulaEngine.execExcelFormula(this.formula, variableMap);
      if ((object instanceof BigDecimal)) {
        newRow.set(getResultRowMeta().getFieldCount() - 1, object);
      } else if ((object instanceof Number)) {
        // Other numeric types go through `doubleValue`; for example, Integer 3 becomes BigDecimal
        // 3.0.
        newRow.set(getResultRowMeta().getFieldCount() - 1, BigDecimal.valueOf(((Number)object).doubleValue()));
      } else if ((object instanceof String)) {
        // A string that is not a decimal number makes the BigDecimal constructor throw, and the
        // catch below wraps that error.
        newRow.set(getResultRowMeta().getFieldCount() - 1, new BigDecimal(String.valueOf(object)));
      } else {
        // Null results and other types end up here, and this exception is also wrapped by the
        // catch below.
        throw new KDBizException(String.format("return value: %s, not support this type.", new Object[] { object }));
      }
      return newRow;
    }
    catch (Exception e)
    {
      LogFactory.getLog(FormulaToValueMapFunction.class).error("[faf][algox][func]", e);
      throw new KDBizException(e, new ErrorCode("algox-func", String.format(ResManager.loadKDString("执行聚合对象“公式”时发生错误：“%1$s”，表达式：%2$s，参数：%3$s。", "FormulaToValueMapFunction_0", "fi-psa-business", new Object[0]), new Object[] { e.getMessage(), this.formula, variableMap })), new Object[0]);
    }
  }

  public RowMeta getResultRowMeta()
  {
    return this.resultRowMeta;
  }
}
