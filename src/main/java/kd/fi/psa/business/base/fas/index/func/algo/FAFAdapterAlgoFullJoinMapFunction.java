/*
 * Turns each row of the joined algo dataset into the merged layout. The row's values hold the left
 * select columns followed by the right ones. `map` splits them by the select lengths and passes
 * both parts to `FAFJoinFunction.join`. The result layout is the join function's.
 */
package kd.fi.psa.business.base.fas.index.func.algo;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

public class FAFAdapterAlgoFullJoinMapFunction extends MapFunction
{
  private static final long serialVersionUID = 1L;
  private final FAFAdapterAlgoFullJoin join;
  
  public FAFAdapterAlgoFullJoinMapFunction(FAFAdapterAlgoFullJoin join)
  {
    this.join = join;
  }
  

  public Object[] map(Row row)
  {
    new RowX(((AbstractRow)row).values());
    Object[] values = ((AbstractRow)row).values();
    // the incoming row holds the left columns followed by the right columns
    String[] leftSelect = this.join.getLeftSelect();
    Object[] left = new Object[leftSelect.length];
    System.arraycopy(values, 0, left, 0, leftSelect.length);
    String[] rightSelect = this.join.getRightSelect();
    Object[] right = new Object[rightSelect.length];
    System.arraycopy(values, leftSelect.length, right, 0, rightSelect.length);
    
    // Neither `RowX` here is null, so a key comes from the right side only when the left key value
    // itself is null, as in an unmatched right row.
    RowX join1 = this.join.getFunc().join(new RowX(left), new RowX(right));
    return join1.values();
  }
  


  public RowMeta getResultRowMeta()
  {
    return this.join.getResultRowMeta();
  }
}
