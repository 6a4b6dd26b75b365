/*
 * Prepares a recalculation of summary data for one period and a set of organizations. It builds
 * ORM inputs for the current and the preceding period's summary rows. It also builds a
 * DataExecCalculate whose calculable measures already know whether the two periods share the
 * compared period attributes. The preceding period is looked up in bd_period on first use and
 * cached, and both inputs are limited to the organizations from the parameter.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataExecRecalculate implements Serializable {

    private static final long serialVersionUID = -5971658458878080379L;
    private DataSyncModel model;
    private DataRecalculateParam param;

    /**
     * Lazily filled by getPrePeriodId. It stays null until first requested, or when no earlier
     * period exists.
     */
    private Long prePeriodId;

    public DataExecRecalculate(DynamicObject model, DataRecalculateParam param) {
        this(new DataSyncModel(model), param);
    }

    public DataExecRecalculate(DataSyncModel model, DataRecalculateParam param) {
        this.model = model;
        this.param = param;
    }

    /**
     * Loads the current period's summary rows for the selected organizations, using the model's
     * select fields.
     */
    public Input getCurrPeriodSumInput() {
        QFilter orgQFilter = getOrgQFilter();
        QFilter periodQFilter = getPeriodQFilter(param.getPeriodId());
        return new OrmInput("psa.recalc.currperiod.input", model.getEntitynumber(),
                model.getSelectFields(), new QFilter[]{orgQFilter, periodQFilter});
    }

    public Input getPrevPeriodSumInput() {
        QFilter orgQFilter = getOrgQFilter();
        // With no previous period, the period filter becomes 1=0, so this input yields no rows.
        QFilter periodQFilter = getPeriodQFilter(getPrePeriodId());
        return new OrmInput("psa.recalc.prevperiod.input", model.getEntitynumber(),
                model.getSelectFields(), new QFilter[]{orgQFilter, periodQFilter});
    }

    private QFilter getOrgQFilter() {
        return new QFilter(model.getOrgNumber(), "in", param.getOrgIdSet());
    }

    private QFilter getPeriodQFilter(Long periodId) {
        if (periodId == null) {
            // 让查询为空
            return QFilter.of("1=0");
        }
        return new QFilter(model.getPeriodNumber(), "=", periodId);
    }

    private Long getPrePeriodId() {
        // Only a non-null id is kept, so a missing previous period is queried again on each call.
        if (prePeriodId == null) {
            prePeriodId = getOnePrePeriod(param.getPeriodId());
        }

        return prePeriodId;
    }

    private Long getOnePrePeriod(Long periodId) {
        List<CalcMeasure> calcMeasures = model.getCalcMeasureList();
        // Without calculable measures the previous period is never needed, so no query runs and
        // null is returned.
        if (calcMeasures == null || calcMeasures.isEmpty()) {
            return null;
        }

        Object periodtypeID = model.getPeriodtypeID();
        // Picks the highest id below the current one within the same period type, ordered by id
        // descending; only the first row is read. Example: ids 101, 102, 104 with current 104 give
        // 102.
        QFilter qFilter = new QFilter("periodtype", "=", periodtypeID)
                .and("id", "<", periodId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-getOnePrePeriod",
                "bd_period", "id", qFilter.toArray(), "id desc", 1)) {
            for (Row row : dataSet) {             // 只取一期
                return row.getLong("id");
            }
        }

        return null;
    }

    /**
     * Combines the model settings with per-period attribute checks. Each copied CalcMeasure
     * compares the current and previous period rows of bd_period. The pltype-0 account set is
     * loaded only when some measure has no attribute list.
     */
    public DataExecCalculate buildDataExecCalculate() {
        DataExecCalculate execCalculate = new DataExecCalculate();
        execCalculate.setAccountNumber(model.getAccountFieldNumber());
        execCalculate.setPeriodNumber(model.getPeriodNumber());
        execCalculate.setPeriodId(param.getPeriodId());
        execCalculate.setOrdinaryMeasure(model.getOrdinaryMeasure());

        List<CalcMeasure> calcMeasures = getCalcMeasureList();

        // Union of attribute names across all measures, so "a,b" and "b,c" give {a,b,c}. Each
        // period row is then read once for all measures.
        Set<String> fields = calcMeasures.stream().map(CalcMeasure::getDimensionattrnb)
                .filter(StringUtils::isNotBlank)
                .flatMap(s -> Arrays.stream(s.split(",")))
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());

        // 查询当前期间和上一期间的期间属性值
        Map<String, Object> periodCalcMap = queryPeriodCalcMap(fields, param.getPeriodId());
        Map<String, Object> prePeriodCalcMap = queryPeriodCalcMap(fields, getPrePeriodId());

        // 判断各计算度量是否匹配
        for (CalcMeasure calcMeasure : calcMeasures) {
            // If either period row is missing, its map is empty, so every listed attribute is
            // compared against null.
            calcMeasure.calc(periodCalcMap, prePeriodCalcMap);
            execCalculate.getCalcMeasureList().add(calcMeasure);
        }

        if (haveBlankDimensionattrnb(calcMeasures)) {
            execCalculate.setPltype0Set(model.queryAccountPltype0Set());
        }

        return execCalculate;
    }

    private List<CalcMeasure> getCalcMeasureList() {
        List<CalcMeasure> calcMeasures = model.getCalcMeasureList();

        // Copies through the copy constructor so calc results do not leak into the model's own
        // list.
        return calcMeasures.stream().map(CalcMeasure::new).collect(Collectors.toList());
    }

    private Map<String, Object> queryPeriodCalcMap(Set<String> fields, Long periodId) {
        String selectFields = String.join(",", fields);
        // Reads at most one bd_period row. When none matches, the empty map is returned.
        QFilter qFilter = new QFilter("id", "=", periodId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf-query-queryPeriodCalcMap",
                "bd_period", selectFields, qFilter.toArray(), null, 1)) {
            for (Row row : dataSet) {
                Map<String, Object> map = new HashMap<>(fields.size());
                for (String field : fields) {
                    map.put(field, row.get(field));
                }

                return map;
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Returns true as soon as one measure has a blank attribute list.
     */
    private boolean haveBlankDimensionattrnb(List<CalcMeasure> calcMeasures) {
        for (CalcMeasure calcMeasure : calcMeasures) {
            if (StringUtils.isBlank(calcMeasure.getDimensionattrnb())) {
                return true;
            }
        }
        return false;
    }

    public DataSyncModel getModel() {
        return model;
    }

    public DataRecalculateParam getParam() {
        return param;
    }
}
