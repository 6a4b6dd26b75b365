/*
 * The column of a model dimension. An analysis model's dimension entry row is laid out as the index
 * model's dimension column (IndexModelDimensionProp), which reads the same dimension reference.
 */
package kd.fi.psa.business.base.designer.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.designer.meta.ColumnProp;

public interface DimensionProp extends ColumnProp {

    static ColumnProp create(DynamicObject dimensionEntryRow, String dataBaseTypeCode) {
        return IndexModelDimensionProp.create(dimensionEntryRow);
    }
}
