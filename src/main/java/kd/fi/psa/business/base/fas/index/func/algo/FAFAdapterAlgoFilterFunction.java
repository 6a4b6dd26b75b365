/*
 * Lets a `kd.bos.algox` filter run on `kd.bos.algo` datasets. It wraps each row's value array in a
 * `RowX` and delegates to the wrapped filter's `test`.
 */
package kd.fi.psa.business.base.fas.index.func.algo;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

public class FAFAdapterAlgoFilterFunction extends FilterFunction
{
  private static final long serialVersionUID = 1L;
  private final kd.bos.algox.FilterFunction func;
  
  public FAFAdapterAlgoFilterFunction(kd.bos.algox.FilterFunction func)
  {
    this.func = func;
  }
  

  public boolean test(Row row)
  {
    // Assumes every incoming row is an `AbstractRow`; any other row type fails the cast.
    return this.func.test(new RowX(((AbstractRow)row).values()));
  }
}
