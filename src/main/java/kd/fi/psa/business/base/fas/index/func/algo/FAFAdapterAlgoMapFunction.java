/*
 * Lets a `kd.bos.algox` map function run on `kd.bos.algo` datasets. It wraps each row's values in
 * a `RowX`, delegates to the wrapped function and returns the mapped values as an array. The
 * result row meta is the wrapped function's, unchanged.
 */
package kd.fi.psa.business.base.fas.index.func.algo;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

public class FAFAdapterAlgoMapFunction extends MapFunction
{
  private static final long serialVersionUID = 1L;
  private final kd.bos.algox.MapFunction func;
  
  public FAFAdapterAlgoMapFunction(kd.bos.algox.MapFunction func)
  {
    this.func = func;
  }
  

  public Object[] map(Row row)
  {
    // Assumes incoming rows are `AbstractRow`; the wrapped function's output values must match its
    // own result row meta.
    return this.func.map(new RowX(((AbstractRow)row).values())).values();
  }


  public RowMeta getResultRowMeta()
  {
    return this.func.getResultRowMeta();
  }
}
