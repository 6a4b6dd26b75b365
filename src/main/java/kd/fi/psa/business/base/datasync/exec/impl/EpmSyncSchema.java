/*
 * Sync schema for EPM data sources that supplies no entity inputs and limits which dimension
 * select types can be chosen.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasource.dynamic.EpmDataSource;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;

public class EpmSyncSchema extends NoEntitySyncSchema<EpmDataSource> {
    private static final long serialVersionUID = -2294932806082469384L;

    public EpmSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    /**
     * Returns an empty list because EPM data is not read through inputs; GenericSchemaExec sends
     * EPM sources down its OLAP extraction branch instead.
     */
    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        return Collections.emptyList();
    }

    /**
     * Offers four dimension select types in this fixed order: source dimension, mapping, constant
     * and mapping dimension.
     */
    @Override
    public List<ComboItem> getDimSelectTypeComboItems(){
        return Arrays.asList(
                DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(),
                DimensionSelectTypeEnum.MAPPING.toComboItem(),
                DimensionSelectTypeEnum.CONSTANT.toComboItem(),
                DimensionSelectTypeEnum.MAPPING_DIM.toComboItem()
        );
    }

}
