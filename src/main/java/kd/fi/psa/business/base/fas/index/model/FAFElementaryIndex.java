/*
 * An elementary index: an aggregate (sum, count, average, max or min) over the rows of its source
 * model's table. The value aggregated is a measure of the model, or a formula over the row's
 * fields; a dimension condition keeps only the rows it holds for. The rows read are those the
 * request's filters select, minus the members the user's permissions exclude. An index read a
 * number of periods away (an offset index) reads the shifted periods and shows them as the
 * requested ones; a base value type reads the periods its link map points from; a rolled-up
 * index reads the months of the requested analysis period.
 */
package kd.fi.psa.business.base.fas.index.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.fas.FafIndexPeriodHelper;
import kd.fi.psa.business.base.fas.FafIndexRollupPeriodHelper;
import kd.fi.psa.business.base.fas.index.IAggregateProcess;
import kd.fi.psa.business.base.fas.index.func.FormulaFilterFunction;
import kd.fi.psa.business.base.fas.index.func.FormulaToValueMapFunction;
import kd.fi.psa.common.base.bservice.BusinessCRCondition;
import kd.fi.psa.common.base.bservice.BusinessCRFormula;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.fas.enums.FAFIndexAggregateEnum;

public class FAFElementaryIndex extends FAFIndex implements IAggregateProcess {
    private static final String ALGO_KEY = "pa.fas.calculate.index";

    private IndexSourceModel model;
    private String aggregate;
    private String aggregateobject;
    private BusinessCRFormula crFormula = new BusinessCRFormula(null);
    private String aggmeasure;
    private String[] aggdimensions;
    private String crConditionJson;

    public FAFElementaryIndex(FAFIndex root, Object pkValue) {
        super(root, pkValue);
    }

    public IndexSourceModel getModel() {
        return model;
    }

    public void setModel(IndexSourceModel model) {
        this.model = model;
    }

    @Override
    public List<DynamicObject> getDimensions() {
        return model.getDimensions().stream().map(Dimension::getDynamic).collect(Collectors.toList());
    }

    /**
     * The index's own period dimension when the tree has none in common.
     */
    @Override
    public DynamicObject getDimensionPeriod() {
        DynamicObject period = super.getDimensionPeriod();
        return period != null ? period : model.getPeriodField().getDynamic();
    }

    @Override
    public String getAggregate() {
        return aggregate;
    }

    public void setAggregate(String aggregate) {
        this.aggregate = aggregate;
    }

    public void setAggregateobject(String aggregateobject) {
        this.aggregateobject = aggregateobject;
    }

    public void setAggregateformulaJson(String json) {
        this.crFormula = new BusinessCRFormula(json);
    }

    public void setAggmeasure(String aggmeasure) {
        this.aggmeasure = aggmeasure;
    }

    public void setAggdimensions(String[] aggdimensions) {
        this.aggdimensions = aggdimensions;
    }

    public void setCrConditionJson(String crConditionJson) {
        this.crConditionJson = crConditionJson;
    }

    /**
     * The dimension condition, or null when the index has none.
     */
    public BusinessCRCondition getCrCondition() {
        BusinessCRCondition condition = new BusinessCRCondition(model.getEntitynumber(), crConditionJson);
        return condition.isEmpty() ? null : condition;
    }

    @Override
    public BusinessCRFormula getCrFormula() {
        return crFormula;
    }

    @Override
    public String getAggKey() {
        return crFormula.isEmpty() ? aggmeasure : FormulaToValueMapFunction._KEY_CALC;
    }

    @Override
    public String[] getAggdimension() {
        return aggdimensions;
    }

    /**
     * Reads the shifted periods from now on and keeps which requested period each one stands for.
     */
    @Override
    public void setOffSetFuncValue(int offSetFuncValue) {
        super.setOffSetFuncValue(offSetFuncValue);
        this.periodOffsetMap.clear();
        this.paramsQFilters = FafIndexPeriodHelper.getCustomIndexFilter(this, getRoot().getParamsQFilters(), offSetFuncValue, periodOffsetMap);
    }

    @Override
    public OrmInput getOrmInput() {
        return new OrmInput(ALGO_KEY, model.getEntitynumber(), String.join(",", selectFields()), buildFilters(getParamsQFilters()));
    }

    /**
     * The rows of the periods the value type's link map points from, or null when it has none.
     */
    @Override
    public OrmInput getOffsetOrmInput(String code) {
        Map<Long, Long> links = getRoot().getLinkMap().get(code);
        if (links == null || links.isEmpty()) {
            return null;
        }
        String period = getPeriodFieldName();
        List<QFilter> filters = getParamsQFilters().stream().filter(f -> !period.equals(f.getProperty())).collect(Collectors.toList());
        filters.add(new QFilter(period, "in", links.keySet()));
        return new OrmInput(ALGO_KEY, model.getEntitynumber(), String.join(",", selectFields()), buildFilters(filters));
    }

    private QFilter[] buildFilters(List<QFilter> filters) {
        List<QFilter> result = new ArrayList<>(filters);
        Tuple<String, Integer> analysisPeriod = getAnalysisPeriodTuple();
        if (isIndexRollUp() && analysisPeriod != null) {
            result = FafIndexRollupPeriodHelper.getRollUpPeriod(result, getSceneType(), analysisPeriod.item1);
        }
        Map<Long, Object[]> notIn = FAFUtils.cast(getRoot().getMixParams().get("notIn"));
        if (notIn != null) {
            for (Map.Entry<Long, Object[]> entry : notIn.entrySet()) {
                if (entry.getValue() != null && entry.getValue().length > 0) {
                    DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(entry.getKey(), "psa_dimension");
                    result.add(new QFilter(dimension.getString("number"), "not in", entry.getValue()));
                }
            }
        }
        return result.toArray(new QFilter[0]);
    }

    /**
     * The grouping fields, the fields the condition and the formula read, the measure and the
     * counted dimensions.
     */
    private Set<String> selectFields() {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : grouper()) {
            fields.add(field);
        }
        BusinessCRCondition condition = getCrCondition();
        if (condition != null) {
            addSymbols(fields, condition.getSymboFields());
        }
        addSymbols(fields, crFormula.getSymboFields());
        if (crFormula.isEmpty() && aggmeasure != null) {
            fields.add(aggmeasure);
        }
        if (aggdimensions != null) {
            for (String field : aggdimensions) {
                fields.add(field);
            }
        }
        if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
            fields.add("id");
        }
        return fields;
    }

    private static void addSymbols(Set<String> fields, String[] symbols) {
        for (String symbol : symbols) {
            fields.add(symbol.endsWith(".id") ? symbol.substring(0, symbol.length() - 3) : symbol);
        }
    }

    @Override
    public FormulaFilterFunction getFormaluFilterFunc(RowMeta rowMeta) {
        BusinessCRCondition condition = getCrCondition();
        return condition == null ? null : new FormulaFilterFunction(rowMeta, condition);
    }

    @Override
    public FormulaToValueMapFunction getFormulaToValueMapFunction(RowMeta rowMeta) {
        return crFormula.isEmpty() ? null : new FormulaToValueMapFunction(rowMeta, this);
    }

    /**
     * The grouping fields, then the aggregated value and the counted fields.
     */
    @Override
    public String[] getcalcFieldArray() {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : grouper()) {
            fields.add(field);
        }
        if (getAggKey() != null) {
            fields.add(getAggKey());
        }
        if (aggdimensions != null) {
            for (String field : aggdimensions) {
                fields.add(field);
            }
        }
        if (FAFIndexAggregateEnum.COUNT.eq(aggregate) && crFormula.isEmpty()) {
            fields.add("id");
        }
        return fields.toArray(new String[0]);
    }
}
