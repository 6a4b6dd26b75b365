/*
 * Plans the summaries of a sync run over a model: per org and period (or per org over a date
 * range) the detail rows not yet summed (no summaryid), and, where the model calculates
 * measures from the previous period, that period's summary rows. Detail rows are read as id,
 * collectstatus, operationstatus, the dimensions, the measures and summaryid last; summary rows
 * in the same layout without summaryid. ClickHouse tables are read as id, dimensions and measures.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.datasync.exec.input.sum.MergeInput;
import kd.fi.psa.common.base.enums.TimeTypeEnum;

public class DataExecSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DataSyncModel model;
    private final DataSyncParams params;
    private Long prePeriodId;

    public DataExecSummary(DynamicObject model, DataSyncParams params) {
        this.model = new DataSyncModel(model);
        this.params = params;
    }

    public DataSyncModel getModel() {
        return model;
    }

    public Long getPeriodId() {
        return params.getPeriodId();
    }

    /**
     * The period before the run's one: the largest id below it of the same period type (as
     * DataExecRecalculate takes it); null when there is none.
     */
    public Long getPrePeriodId() {
        if (prePeriodId == null && getPeriodId() != null) {
            QFilter filter = new QFilter("periodtype", "=", model.getPeriodtypeID()).and("id", "<", getPeriodId());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-summary-prePeriod", "bd_period", "id", filter.toArray(), "id desc", 1)) {
                for (Row row : dataSet) {
                    prePeriodId = row.getLong("id");
                }
            }
        }
        return prePeriodId;
    }

    /**
     * Whether calculated measures are taken from the previous period: a period run of a model
     * that has them.
     */
    public boolean needCalc() {
        return !TimeTypeEnum.DATE.getCode().equals(params.getTimeType()) && model.needCalc();
    }

    public List<MergeInput> getMergeInputs() {
        List<MergeInput> inputs = new ArrayList<>();
        for (Long org : params.getOrgIdSet()) {
            if (TimeTypeEnum.DATE.getCode().equals(params.getTimeType())) {
                QFilter period = new QFilter(model.getPeriodNumber(), ">=", params.getStartDate()).and(model.getPeriodNumber(), "<=", params.getEndDate());
                inputs.add(new MergeInput(new Input[]{detailInput(org, period)}));
                continue;
            }
            for (Long periodId : params.getPeriodIdSet()) {
                Input detail = detailInput(org, new QFilter(model.getPeriodNumber(), "=", periodId));
                if (needCalc() && getPrePeriodId() != null) {
                    inputs.add(new MergeInput(new Input[]{detail}, new Input[]{sumInput(org, Arrays.asList(getPrePeriodId()))}));
                } else {
                    inputs.add(new MergeInput(new Input[]{detail}));
                }
            }
        }
        return inputs;
    }

    /**
     * As getMergeInputs, with the summary rows the new details are added to (and, where measures
     * are calculated, the previous period's).
     */
    public List<MergeInput> getIncrementMergeInputs() {
        List<MergeInput> inputs = new ArrayList<>();
        for (Long org : params.getOrgIdSet()) {
            for (Long periodId : params.getPeriodIdSet()) {
                List<Object> periods = new ArrayList<>();
                periods.add(periodId);
                if (needCalc() && getPrePeriodId() != null) {
                    periods.add(getPrePeriodId());
                }
                inputs.add(new MergeInput(new Input[]{detailInput(org, new QFilter(model.getPeriodNumber(), "=", periodId))},
                        new Input[]{sumInput(org, periods)}));
            }
        }
        return inputs;
    }

    /**
     * The summary rows of an org in the run's periods, laid out as the details.
     */
    public List<Object[]> querySummaryRows(Object org, int fieldCount) {
        List<Object> periods = new ArrayList<>(params.getPeriodIdSet());
        if (needCalc() && getPrePeriodId() != null) {
            periods.add(getPrePeriodId());
        }
        List<Object[]> rows = new ArrayList<>();
        QFilter filter = new QFilter(model.getOrgNumber(), "=", org).and(model.getPeriodNumber(), "in", periods);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-summary-rows", model.getEntitynumber(), sumSelect(), filter.toArray(), null)) {
            for (Row row : dataSet) {
                Object[] values = new Object[fieldCount];
                for (int i = 0; i < dataSet.getRowMeta().getFieldCount() && i < fieldCount; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        return rows;
    }

    public DataExecCalculate buildDataExecCalculate() {
        if (!needCalc()) {
            return null;
        }
        DataRecalculateParam param = new DataRecalculateParam();
        param.setPeriodId(getPeriodId());
        param.setOrgIdSet(params.getOrgIdSet());
        return new DataExecRecalculate(model, param).buildDataExecCalculate();
    }

    private Input detailInput(Long org, QFilter period) {
        String select = model.isCK() ? sumSelect() : sumSelect() + ",summaryid";
        QFilter filter = new QFilter(model.getOrgNumber(), "=", org).and(period);
        if (!model.isCK()) {
            filter = filter.and(new QFilter("summaryid", "=", 0L).or(QFilter.isNull("summaryid")));
        }
        return new OrmInput("faf-summary-detail", model.getModeldesigner().getTableNumber_d(), select, filter.toArray());
    }

    private Input sumInput(Long org, List<Object> periods) {
        QFilter filter = new QFilter(model.getOrgNumber(), "=", org).and(model.getPeriodNumber(), "in", periods);
        return new OrmInput("faf-summary-sum", model.getEntitynumber(), sumSelect(), filter.toArray());
    }

    private String sumSelect() {
        if (model.isCK()) {
            List<String> fields = new ArrayList<>();
            fields.add("id");
            fields.addAll(model.getAllDimensionFields());
            fields.addAll(model.getAllMeasures());
            return String.join(",", fields);
        }
        return model.getSelectFields();
    }
}
