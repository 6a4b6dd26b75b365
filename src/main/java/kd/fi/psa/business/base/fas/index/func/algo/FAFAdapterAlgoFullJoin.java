/*
 * Prepares a full join on the grouper columns for the algo dataset API. It builds a select list
 * for each side in which the grouper columns are aliased with left_ and right_ prefixes. It also
 * holds the `FAFJoinFunction` that merges a joined row into the result layout. Each select list
 * keeps its side's column count and order, because the join function reads values by position.
 */
package kd.fi.psa.business.base.fas.index.func.algo;

import kd.bos.algo.RowMeta;
import kd.fi.psa.business.base.fas.index.func.FAFJoinFunction;

public class FAFAdapterAlgoFullJoin
{
  private final String[] leftFields;
  private final String[] rightFields;
  private final FAFJoinFunction func;
  
  public FAFAdapterAlgoFullJoin(RowMeta left, RowMeta right, String[] grouper)
  {
    this.func = new FAFJoinFunction(left, right, grouper);
    String[] leftFieldNames = left.getFieldNames();
    this.leftFields = new String[leftFieldNames.length];
    // grouper columns are aliased so both sides can be selected together
    for (int i = 0; i < grouper.length; i++) {
      this.leftFields[i] = (grouper[i] + " as left_" + grouper[i]);
    }
    // Copies the remaining column names unchanged after the aliased keys.
    if (leftFieldNames.length - grouper.length >= 0) {
      System.arraycopy(leftFieldNames, grouper.length, this.leftFields, grouper.length, leftFieldNames.length - grouper.length);
    }

    String[] rightFieldNames = right.getFieldNames();
    this.rightFields = new String[rightFieldNames.length];
    // Mirrors the left side; the right keys become "right_" aliases.
    for (int i = 0; i < grouper.length; i++) {
      this.rightFields[i] = (grouper[i] + " as right_" + grouper[i]);
    }
    if (rightFieldNames.length - grouper.length >= 0) {
      System.arraycopy(rightFieldNames, grouper.length, this.rightFields, grouper.length, rightFieldNames.length - grouper.length);
    }
  }

  public String[] getLeftSelect()
  {
    return this.leftFields;
  }
  
  public String[] getRightSelect()
  {
    return this.rightFields;
  }
  
  public FAFJoinFunction getFunc()
  {
    return this.func;
  }
  
  public RowMeta getResultRowMeta()
  {
    return this.func.getResultRowMeta();
  }
}
