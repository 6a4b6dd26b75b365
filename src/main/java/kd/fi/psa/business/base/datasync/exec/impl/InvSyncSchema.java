/*
 * Builds inventory balance input as one ORM query over the data source entity. Select fields come
 * from the transfers, with qty, baseqty and qty2nd swapped for their _bal columns, plus endperiod.
 * Rows are limited to the requested orgs and to balances that start in the requested period or
 * started earlier and are still open through it. Two extra sync dimensions carry the source id and
 * period, and the combo lists limit measures to plain measure fields without period columns.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasource.dynamic.EntityDataSource;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;
import kd.fi.psa.common.base.enums.SelectTypeEnum;

public class InvSyncSchema extends EntitySyncSchema {

    private static final Log logger = LogFactory.getLog(InvSyncSchema.class);

    private static final long serialVersionUID = 9106478561375731167L;

    public InvSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    /**
     * Extra dimensions keep insertion order: sourcebillid as a long read from id, then the model's
     * period dimension read from period.
     */
    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        Map<String, DataSyncDimension> map = new LinkedHashMap<>();
        DataSyncDimension id = new DataSyncDimension("sourcebillid", DataType.LongType);
        id.setSourceNumber("id");
        map.put(id.getNumber(), id);

        DataSyncDimension syncDimension = new DataSyncDimension(this.syncModel.getPeriodField());
        syncDimension.setSourceNumber("period");
        map.put(syncDimension.getNumber(), syncDimension);
        return map;
    }

    /**
     * A fresh ordered set per call keeps each field once, in transfer order.
     */
    @Override
    public String getSelectFields() {
        Set<String> selectFields = new LinkedHashSet<>();

        List<DataSyncTransfer> dataTransfers = getDataTransfers();

        return getString(selectFields, dataTransfers);
    }

    /**
     * Adds to the caller's set, so repeats collapse, e.g. transfers qty, material, qty give
     * "qty_bal,material,endperiod"; transfers with an empty source field are skipped.
     */
    public String getString(Set<String> selectFields, List<DataSyncTransfer> dataTransfers) {
        for (DataSyncTransfer dataTransfer : dataTransfers) {
            String sourceFieldName = dataTransfer.getSourceFieldName();
            if (StringUtils.isNotEmpty(sourceFieldName)) {
                switch (sourceFieldName) {
                    case "qty":
                        selectFields.add("qty_bal");
                        break;
                    case "baseqty":
                        selectFields.add("baseqty_bal");
                        break;
                    case "qty2nd":
                        selectFields.add("qty2nd_bal");
                        break;
                    default:
                        selectFields.add(sourceFieldName);
                        break;
                }
            }
        }
        // endperiod is added last unless a transfer already named it, in which case it keeps its
        // earlier position.
        selectFields.add("endperiod");
        return String.join(",", selectFields);
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        Integer periodInteger = params.getPeriodInteger();

        // With no period integer nothing is queried, and an empty outer list is returned instead
        // of an empty group.
        if (periodInteger == null) {
            logger.info("[faf] inv sync empty");
            return Collections.emptyList();
        }

        // Org and period conditions are added to the filter list returned by the data source.
        List<QFilter> qFilters = ((EntityDataSource) getDataSource()).getQFilters();

        qFilters.add(new QFilter(getSourceOrgNumber(), "in", params.getOrgIdSet()));
        // Matches rows whose period equals the requested one, or that began earlier and whose
        // endperiod reaches it; for period 5, a row with period 3 and endperiod 7 matches, while
        // one ending at 4 does not.
        qFilters.add(new QFilter("period", "=", params.getPeriodInteger()).or(new QFilter("period", "<", params.getPeriodInteger()).and("endperiod", ">=", params.getPeriodInteger())));
        OrmInput ormInput = new OrmInput("faf-sync-data-inv-input", getDataSource().getEntityNumber(), getSelectFields(), qFilters.toArray(new QFilter[0]));
        return Collections.singletonList(Collections.singletonList(ormInput));
    }

    /**
     * 取值类型
     *
     * @return
     */
    @Override
    public List<ComboItem> getSelectTypeComboItems() {
        return Collections.singletonList(
                SelectTypeEnum.MEASUREFIELD.toComboItem()
        );
    }

    @Override
    public List<ComboItem> getDimSelectTypeComboItems() {
        return Arrays.asList(
                DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(),
                DimensionSelectTypeEnum.MAPPING.toComboItem(),
                DimensionSelectTypeEnum.CONSTANT.toComboItem(),
                DimensionSelectTypeEnum.MAPPING_DIM.toComboItem()
        );
    }

    @Override
    public List<ComboItem> matchMeasureFields() {
        // 取值字段中去掉期间相关字段
        List<ComboItem> comboItems = super.matchMeasureFields();
        // List.remove drops only the first item equal to each of these, so the period and
        // endperiod entries are hidden from measure choices.
        comboItems.remove(new ComboItem(null, "period"));
        comboItems.remove(new ComboItem(null, "endperiod"));
        return comboItems;
    }
}
