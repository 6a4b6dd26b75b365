/*
 * Builds the POJO's relationship transformer for rowMeta once, then runs it on each row in place.
 * Rows pass through untouched when no transformer was built, and the result meta is the input
 * meta.
 */
package kd.fi.psa.business.base.datasync.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.FAFDataSyncPOJO;
import kd.fi.psa.business.base.datasync.transformer.AlgoXRelationShipWritePosTransformer;

public class VirtualMapFunction extends MapFunction
{
    
    private FAFDataSyncPOJO paDataSyncPOJO;
    private final RowMeta rowMeta;
    
    public VirtualMapFunction(RowMeta rowMeta, FAFDataSyncPOJO paDataSyncPOJO)
    {
        this.rowMeta = rowMeta;
        this.paDataSyncPOJO = paDataSyncPOJO;
        // Must run before map, which reads the transformer back from the POJO rather than keeping
        // its own reference.
        paDataSyncPOJO.buildTransformer(rowMeta);
    }
    
    @Override
    public RowX map(RowX rowX)
    {
        AlgoXRelationShipWritePosTransformer transformer = paDataSyncPOJO.getTransformer();
        if (transformer != null)
        {
            transformer.convert(rowX, rowMeta);
        }
        return rowX;
    }
    
    @Override
    public RowMeta getResultRowMeta()
    {
        return rowMeta;
    }
    
}
