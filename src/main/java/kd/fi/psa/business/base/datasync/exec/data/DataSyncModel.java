/*
 * An analysis model (psa_analysismodel) as a data sync sees it: its dimensions (org, period and
 * account among them, by necessity) and measures by number, the ordinary and the calculated
 * measures, the summary table (t_<tablenumber>) and detail table (t_<tablenumber>_d) and the SQL
 * that writes them, its lock, and the import system it may take data from. The table layout and
 * the insert builders are the model designer's (getModeldesigner).
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.algox.XSQLBuilderType;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.system.ModelMarkEnum;
import kd.fi.psa.business.base.system.ModelMarks;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.base.util.AnalysisModelHashUtil;

public class DataSyncModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String CALC_MEASURE_TYPE = "2";

    private final DynamicObject dynamic;
    private transient ModelBusinessDynamic modeldesigner;

    public DataSyncModel(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }

    public ModelBusinessDynamic getModeldesigner() {
        if (modeldesigner == null) {
            modeldesigner = ModelBusinessDynamic.create(dynamic);
        }
        return modeldesigner;
    }

    /**
     * Refuses a model whose tables are not there or whose org or period dimension is missing.
     */
    public void valid() {
        getModeldesigner().validToUse();
        getOrgNumber();
        getPeriodNumber();
    }

    public boolean isCK() {
        return getModeldesigner().isCK();
    }

    // ------------------------------------------------------------------ dimensions and measures

    public String getOrgNumber() {
        return getModeldesigner().getOrgNumber();
    }

    public String getPeriodNumber() {
        return getModeldesigner().getPeriodNumber();
    }

    /**
     * The entity the period dimension's members are records of (bd_period, psa_analysisperiod).
     */
    public String getPeriodEntitynumber() {
        return getPeriodField().getString("dimensionsource.number");
    }

    public DynamicObject getPeriodField() {
        return getModeldesigner().getPeriodField().getDynamic();
    }

    /**
     * The account dimension, null when the model has none.
     */
    public DynamicObject getAccountField() {
        Dimension account = getModeldesigner().getAccountField();
        return account == null ? null : account.getDynamic();
    }

    public String getAccountFieldNumber() {
        DynamicObject account = getAccountField();
        return account == null ? null : account.getString("number");
    }

    /**
     * The period type of the period dimension's periods.
     */
    public Object getPeriodtypeID() {
        return getPeriodField().get("group_id");
    }

    public List<String> getAllDimensionFields() {
        return dynamic.getDynamicObjectCollection("dimension_entry").stream()
                .map(entry -> entry.getDynamicObject("dimension").getString("number")).collect(Collectors.toList());
    }

    public String[] getAllDimensionFieldArray() {
        return getAllDimensionFields().toArray(new String[0]);
    }

    private List<DynamicObject> getMeasureObjects() {
        return dynamic.getDynamicObjectCollection("measure_entry").stream()
                .map(entry -> BusinessDataServiceHelper.loadSingleFromCache(entry.getDynamicObject("measure").getPkValue(), "psa_measure"))
                .collect(Collectors.toList());
    }

    public List<String> getAllMeasures() {
        return getMeasureObjects().stream().map(m -> m.getString("number")).collect(Collectors.toList());
    }

    /**
     * The measures that hold synced values (all but the calculated ones).
     */
    public List<String> getOrdinaryMeasure() {
        return getMeasureObjects().stream().filter(m -> !CALC_MEASURE_TYPE.equals(m.getString("measuretype")))
                .map(m -> m.getString("number")).collect(Collectors.toList());
    }

    /**
     * The calculated measures: each takes its linked measure's previous-period value where the
     * period attributes it names agree.
     */
    public List<CalcMeasure> getCalcMeasureList() {
        List<CalcMeasure> list = new ArrayList<>();
        for (DynamicObject measure : getMeasureObjects()) {
            if (CALC_MEASURE_TYPE.equals(measure.getString("measuretype"))) {
                CalcMeasure calcMeasure = new CalcMeasure();
                calcMeasure.setNumber(measure.getString("number"));
                calcMeasure.setLinkNumber(measure.getString("measure.number"));
                calcMeasure.setDimensionattrnb(measure.getString("dimensionattrnb"));
                list.add(calcMeasure);
            }
        }
        return list;
    }

    public boolean needCalc() {
        return !getCalcMeasureList().isEmpty();
    }

    /**
     * The accounts of the model's account table whose profit-and-loss type is 0.
     */
    public Set<Long> queryAccountPltype0Set() {
        DynamicObject account = getAccountField();
        if (account == null) {
            return Collections.emptySet();
        }
        QFilter filter = new QFilter("accounttable", "=", account.get("group_id")).and("pltype", "=", "0");
        return QueryServiceHelper.query("bd_accountview", "id", filter.toArray()).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Dimension hashes are written while the model lacks the DIMHASHV1 mark and its detail table
     * has the dimhash field; they hash all dimensions.
     */
    public boolean haveHashDim() {
        return !new ModelMarks((Long) getPkValue()).exists(ModelMarkEnum.DIMHASHV1)
                && AnalysisModelHashUtil.isModelContainsDimHash(getModeldesigner().getTableNumber_d());
    }

    public List<String> getHashDimensionList() {
        return getAllDimensionFields();
    }

    // ------------------------------------------------------------------ tables

    /**
     * The summary table's entity.
     */
    public String getEntitynumber() {
        return getModeldesigner().getTableNumber();
    }

    /**
     * id, the status fields, the dimensions and the measures of a summary row.
     */
    public String getSelectFields() {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("collectstatus");
        fields.add("operationstatus");
        fields.addAll(getAllDimensionFields());
        fields.addAll(getAllMeasures());
        return String.join(",", fields);
    }

    public XSQLBuilder buildXSQLBuilderInsertSum(RowMeta rowMeta) {
        return getModeldesigner().buildXSQLBuilderInsertSum(rowMeta);
    }

    public XSQLBuilder buildXSQLBuilderInsertDetail(RowMeta rowMeta, String sourceformid) {
        return getModeldesigner().buildXSQLBuilderInsertDetail(rowMeta, sourceformid);
    }

    /**
     * Writes a detail row's summary id (and dimension hash): summaryid[, dimhash], id.
     */
    public XSQLBuilder getUpdateDetailTableSQL() {
        XSQLBuilder builder = new XSQLBuilder("t_" + getModeldesigner().getTableNumber_d(), XSQLBuilderType.UPDATE);
        builder.set("fsummaryid", DataType.LongType);
        if (haveHashDim()) {
            builder.set("fdimhash", DataType.StringType);
        }
        return builder.where("fid", DataType.LongType);
    }

    /**
     * Updates a summary row's measures; its values are getUpdateSelectRows.
     */
    public String getUpdateSumTableSQL() {
        return updateSumSQL(getAllMeasures());
    }

    public String[] getUpdateSelectRows() {
        List<String> rows = new ArrayList<>(getAllMeasures());
        rows.add("id");
        return rows.toArray(new String[0]);
    }

    /**
     * Updates a summary row's calculated measures; its values are getUpdateCalcMeasureSelectRows.
     */
    public String getUpdateCalcMeasureSumTableSQL() {
        return updateSumSQL(getCalcMeasureList().stream().map(CalcMeasure::getNumber).collect(Collectors.toList()));
    }

    public String[] getUpdateCalcMeasureSelectRows() {
        List<String> rows = getCalcMeasureList().stream().map(CalcMeasure::getNumber).collect(Collectors.toList());
        rows.add("id");
        return rows.toArray(new String[0]);
    }

    private String updateSumSQL(List<String> measures) {
        return "update t_" + getEntitynumber() + " set "
                + measures.stream().map(m -> "f" + m + " = ?").collect(Collectors.joining(", ")) + " where fid = ?";
    }

    // ------------------------------------------------------------------ run support

    public ModelDLock getDLock(ModelLockType lockType) {
        return ModelDLock.create(dynamic, lockType);
    }

    /**
     * Deletes the detail and summary rows of the orgs in the periods, or in the date range.
     */
    public void deleteData(DataSyncParams params) {
        List<Object> values = new ArrayList<>();
        String where = where(params, values);
        for (String entity : new String[]{getModeldesigner().getTableNumber_d(), getEntitynumber()}) {
            DB.update(DBRoute.of("fi"), "delete from t_" + entity + " where " + where, values.toArray());
        }
    }

    /**
     * The number of detail rows of the orgs in the periods, or in the date range.
     */
    public int calcFetchCount(DataSyncParams params) {
        String period = getPeriodNumber();
        QFilter filter = new QFilter(getOrgNumber(), "in", params.getOrgIdSet());
        if (TimeTypeEnum.DATE.getCode().equals(params.getTimeType())) {
            filter.and(period, ">=", params.getStartDate()).and(period, "<=", params.getEndDate());
        } else {
            filter.and(period, "in", params.getPeriodIdSet());
        }
        return QueryServiceHelper.queryPrimaryKeys(getModeldesigner().getTableNumber_d(), filter.toArray(), null, -1).size();
    }

    private String where(DataSyncParams params, List<Object> values) {
        StringBuilder where = new StringBuilder("f" + getOrgNumber() + " in (");
        where.append(params.getOrgIdSet().stream().map(o -> "?").collect(Collectors.joining(","))).append(")");
        values.addAll(params.getOrgIdSet());
        String period = "f" + getPeriodNumber();
        if (TimeTypeEnum.DATE.getCode().equals(params.getTimeType())) {
            where.append(" and ").append(period).append(" >= ? and ").append(period).append(" <= ?");
            values.add(params.getStartDate());
            values.add(params.getEndDate());
        } else {
            where.append(" and ").append(period).append(" in (")
                    .append(params.getPeriodIdSet().stream().map(p -> "?").collect(Collectors.joining(","))).append(")");
            values.addAll(params.getPeriodIdSet());
        }
        return where.toString();
    }

    // ------------------------------------------------------------------ import systems

    public Object getSystemId() {
        return dynamic.get("analysis_system_id");
    }

    /**
     * The import the model takes data from (importinfo_tag, JSON: importSystemSource,
     * importSystemId and the dimension match by data source type).
     */
    public Map<String, Object> getImportInfo() {
        String tag = dynamic.getString("importinfo_tag");
        if (StringUtils.isEmpty(tag)) {
            return new LinkedHashMap<>();
        }
        return FAFUtils.cast(SerializationUtils.fromJsonString(tag, Map.class));
    }

    public ImportSystemSourceTypeEnum getImportSystemSource() {
        Object source = getImportInfo().get("importSystemSource");
        return source == null ? null : ImportSystemSourceTypeEnum.getEnum(String.valueOf(source));
    }

    /**
     * The import's dimension fields matched to a model dimension, number to name.
     */
    public Map<String, String> getMatchImportDimension(DataSourceTypeEnum type, Long dimensionId) {
        Map<String, String> result = new LinkedHashMap<>();
        Map<String, Object> byType = FAFUtils.cast(getImportInfo().get("dimensionMatch"));
        if (byType == null || type == null) {
            return result;
        }
        Map<String, Object> byDimension = FAFUtils.cast(byType.get(type.getCode()));
        Object fields = byDimension == null ? null : byDimension.get(String.valueOf(dimensionId));
        if (fields instanceof Map) {
            Map<String, Object> map = FAFUtils.cast(fields);
            map.forEach((k, v) -> result.put(k, Objects.toString(v, null)));
        }
        return result;
    }

    /**
     * The import's measure members linked to the model's measures (psa_cmmeasuremapping rows of
     * the model's measures: measure, entrymembernumber, entrymembername).
     */
    public List<DynamicObject> getImportMeasureLinkList() {
        List<Object> measureIds = dynamic.getDynamicObjectCollection("measure_entry").stream()
                .map(entry -> entry.getDynamicObject("measure").getPkValue()).collect(Collectors.toList());
        return new ArrayList<>(QueryServiceHelper.query("psa_cmmeasuremapping",
                "measure, entryentity.membernumber as entrymembernumber, entryentity.membername as entrymembername",
                new QFilter("measure", "in", measureIds).toArray()));
    }
}
