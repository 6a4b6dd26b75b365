/*
 * Rewrites one long column of each row through a lookup map and leaves the other columns and the
 * layout unchanged. Ids that are not in the map become 0.
 */
package kd.fi.psa.business.base.fas.index.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class FAFOffsetMapFunction extends MapFunction
{
  private static final long serialVersionUID = 1L;
  private final int offsetFieldIndex;
  private final Map<Long, Long> linkMap;
  
  public FAFOffsetMapFunction(RowMeta rowMeta, String offsetField, Map<Long, Long> linkMap)
  {
    super();
    setSourceRowMeta(rowMeta);
    // The column index is resolved once, so every row passed to `map` must use this row meta.
    this.offsetFieldIndex = rowMeta.getFieldIndex(offsetField);
    this.linkMap = linkMap;
  }


  public RowX map(RowX row)
  {
    // The row is changed in place and returned.
    row.set(this.offsetFieldIndex, this.linkMap.getOrDefault(row.getLong(this.offsetFieldIndex), 0L));
    return row;
  }


  public RowMeta getResultRowMeta()
  {
    return getSourceRowMeta();
  }
}
