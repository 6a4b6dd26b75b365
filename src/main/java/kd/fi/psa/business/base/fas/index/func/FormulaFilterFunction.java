/*
 * Keeps or drops rows according to a boolean formula taken from a `BusinessCRCondition`. The
 * constructor maps each formula variable to a source column index. `test` then builds the
 * variables from the row, runs `FormulaEngine.execExcelFormula` and returns its Boolean result. A
 * non-Boolean result or any evaluation error is logged and raised as a `KDBizException` whose
 * message includes the formula and the variable values.
 */
package kd.fi.psa.business.base.fas.index.func;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.LogFactory;
import kd.fi.psa.common.base.bservice.BusinessCRCondition;

public class FormulaFilterFunction extends FilterFunction
{
  private static final long serialVersionUID = -2878653008930611000L;
  private final String formula;
  private final Map<String, Integer> indexMap;
  
  public FormulaFilterFunction(RowMeta rowMeta, BusinessCRCondition crCondition)
  {
    super();
    setSourceRowMeta(rowMeta);
    this.formula = crCondition.getExpression();
    // Keys are the variable names exactly as the formula uses them, and values are column indices
    // in the source row.
    this.indexMap = new LinkedHashMap(crCondition.getSymboFields().length);
    for (String fields : crCondition.getSymboFields()) {
      // "xxx.id" variables are read from the "xxx" column
      String key;
      // For example, the variable "org.id" is read from column "org" but is still passed to the
      // formula as "org.id".
      if (fields.endsWith(".id")) {
        key = fields.substring(0, fields.length() - 3);
      } else {
        key = fields;
      }
      this.indexMap.put(fields, Integer.valueOf(rowMeta.getFieldIndex(key, true)));
    }
  }
  


  public boolean test(RowX rowX)
  {
    // A fresh map is built for each row, so rows never share variable values.
    Map<String, Object> variableMap = new HashMap(this.indexMap.size());
    Set<Map.Entry<String, Integer>> entries = this.indexMap.entrySet();
    for (Map.Entry<String, Integer> entry : entries) {
      variableMap.put(entry.getKey(), rowX.get(((Integer)entry.getValue()).intValue()));
    }
    try {
      Object object = FormulaEngine.execExcelFormula(this.formula, variableMap);
      if ((object instanceof Boolean)) {
        return ((Boolean)object).booleanValue();
      }
      // This throw is inside the try block, so the catch below wraps it again and callers always
      // receive the second error code.
      throw new KDBizException(String.format(ResManager.loadKDString("配置错误，返回值（%1$s），不能作为条件使用。", "FormulaFilterFunction_0", "fi-psa-business", new Object[0]), new Object[] { object }));

    }
    catch (Exception e)
    {
      LogFactory.getLog(FormulaToValueMapFunction.class).error("[faf][algox][func]", e);
      throw new KDBizException(e, new ErrorCode("algox - FormulaFilterFunction", String.format(ResManager.loadKDString("执行过滤表达式时发生错误：“%1$s”，表达式：%2$s ，参数：%3$s。", "FormulaFilterFunction_1", "fi-psa-business", new Object[0]), new Object[] { e.getMessage(), this.formula, variableMap })), new Object[0]);
    }
  }
}
