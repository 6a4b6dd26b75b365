/*
 * Merges a matched pair of rows from two datasets into one row. Both datasets must start with the
 * same join-key columns in the same order. The constructor builds the result layout: every left
 * column, then the right columns after its keys. `join` fills that layout by position, so it
 * depends on the counts fixed in the constructor. A null row stands for a side with no match,
 * which lets the function serve full joins.
 */
package kd.fi.psa.business.base.fas.index.func;

import java.util.Arrays;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

public class FAFJoinFunction
  extends JoinFunction
{
  private static final long serialVersionUID = 1L;
  private final RowMeta resultRowMeta;
  private final String[] onfields;
  private final int leftCount;
  private final int newLength;
  
  public FAFJoinFunction(RowMeta left, RowMeta right, String[] onfields)
  {
    setLeftSourceRowMeta(left);
    setRightSourceRowMeta(right);
    this.onfields = onfields;
    this.leftCount = left.getFieldCount();
    int rightCount = right.getFieldCount();
    // the join key columns of the right side are merged into the left ones
    this.newLength = (this.leftCount + rightCount - onfields.length);
    Field[] newFields = Arrays.copyOf(left.getFields(), this.newLength);
    // With the example numbers, result slots 3 and 4 take copies of right fields 2 and 3, skipping
    // the two right keys.
    for (int i = this.leftCount; i < this.newLength; i++) {
      newFields[i] = right.getField(i - this.leftCount + onfields.length).copy();
    }
    this.resultRowMeta = new RowMeta(newFields);
  }
  
  public RowX join(RowX leftRow, RowX rightRow) {
    RowX newRowX = new RowX(this.newLength);
    // key columns: take the left value, fall back to the right one
    for (int i = 0; i < this.onfields.length; i++) {
      Object left = safeGet(leftRow, i);
      Object right = safeGet(rightRow, i);
      // When one side is absent its values read as null, so each key column comes from whichever
      // side has it.
      newRowX.set(i, left != null ? left : right);
    }

    for (int i = this.onfields.length; i < this.leftCount; i++) {
      newRowX.set(i, safeGet(leftRow, i));
    }

    for (int i = this.leftCount; i < this.newLength; i++) {
      newRowX.set(i, safeGet(rightRow, i - this.leftCount + this.onfields.length));
    }

    return newRowX;
  }
  
  public Object safeGet(RowX rowX, int index)
  {
    // A null row yields null at every index, which is how an unmatched side is represented.
    return rowX != null ? rowX.get(index) : null;
  }


  public RowMeta getResultRowMeta()
  {
    return this.resultRowMeta;
  }


  public RowMeta getAlgoLeftRowMeta()
  {
    return null;
  }


  public RowMeta getAlgoRightRowMeta()
  {
    return null;
  }
}
