/*
 * Computes an index as a distributed dataset for each base comparison type of a comparison, then
 * merges those per-type results into one. For each type there are two paths. A single aggregate is
 * built from its ORM input through filter, optional roll-up, formula value, field selection, date
 * conversion, period offset and then grouping. A formula index builds each of its aggregates,
 * full-joins them on the grouping fields and evaluates the formula per row. Per-type results with
 * a link map are shifted by period, joined on the grouping fields and finally passed through the
 * comparison map function; a null dataset means that type had no input and is skipped.
 */
package kd.fi.psa.business.base.fas.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.fas.index.IAggregateProcess;
import kd.fi.psa.business.base.fas.index.IComparison;
import kd.fi.psa.business.base.fas.index.IFormulaProcess;
import kd.fi.psa.business.base.fas.index.func.FAFAvgReduceFunction;
import kd.fi.psa.business.base.fas.index.func.FAFComparisonMapFunction;
import kd.fi.psa.business.base.fas.index.func.FAFCompositeIndexFormulaCalcMapFunction;
import kd.fi.psa.business.base.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.fi.psa.business.base.fas.index.func.FAFIndexRollUpMapFunction;
import kd.fi.psa.business.base.fas.index.func.FAFJoinFunction;
import kd.fi.psa.business.base.fas.index.func.FAFOffsetMapFunction;
import kd.fi.psa.business.base.fas.index.func.FormulaFilterFunction;
import kd.fi.psa.business.base.fas.index.func.FormulaToValueMapFunction;
import kd.fi.psa.business.base.fas.index.model.FAFDateProcess;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.FAFAlgoxBaseService;
import kd.fi.psa.common.base.bservice.BusinessCRFormula;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;
import kd.fi.psa.common.base.fas.enums.FAFIndexAggregateEnum;

public class FAFIndexAlgoxCalculateServiceImpl extends FAFAlgoxBaseService {

    @Override
    public DataSetX calculate(IComparison comparison) {
        Set<FAFComparisonMetaEnum> baseMeta = comparison.getBaseComparisonTypeSet();
        DataSetX left = null;
        // The first type that yields a non-null dataset becomes the left side, because a null
        // result leaves left unset for the next iteration. Later non-null results are full-joined
        // onto it, so rows found on only one side are kept.
        for (FAFComparisonMetaEnum anEnum : baseMeta) {
            if (left == null) {
                left = calculate(comparison, anEnum);
            } else {
                DataSetX right = calculate(comparison, anEnum);
                String[] grouper = getGrouper(comparison);
                if (right != null) {
                    JoinDataSetX joinDataSetX = left.fullJoin(right);
                    // Each grouping field is matched to the same-named field on the other side,
                    // and FAFJoinFunction gets both row metas and the grouper to merge the matched
                    // pair.
                    for (String s : grouper) {
                        joinDataSetX = joinDataSetX.on(s, s);
                    }
                    left = joinDataSetX.withFunc(new FAFJoinFunction(left.getRowMeta(), right.getRowMeta(), grouper));
                }
            }
        }
        DataSetX result = left;
        // Null only when every comparison type had no input, so callers get null rather than an
        // empty dataset.
        if (left != null) {
            result = left.map(new FAFComparisonMapFunction(result.getRowMeta(), comparison));
        }
        return result;
    }

    private DataSetX calculate(IComparison comparison, FAFComparisonMetaEnum cmeta) {
        DataSetX dataSetX;
        // Aggregate processes are checked first, so an object implementing both interfaces is
        // handled as an aggregate.
        if (comparison instanceof IAggregateProcess) {
            dataSetX = aggregate((IAggregateProcess) comparison, cmeta);
        } else if (comparison instanceof IFormulaProcess) {
            dataSetX = calculateFormula((IFormulaProcess) comparison, cmeta);
        } else {
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal", "be unable to handle this type index"));
        }
        // 如果有偏移量并且dataSetx不为空
        Map<Long, Long> linkMap = comparison.getLinkMap().get(cmeta.getCode());
        // The link map is looked up by the comparison type's code and is not applied to roll-up
        // indexes; when there is no entry, the dataset is returned unshifted.
        if (linkMap != null && dataSetX != null && !comparison.isIndexRollUp()) {
            return dataSetX.map(new FAFOffsetMapFunction(dataSetX.getRowMeta(), comparison.getPeriodFieldName(), linkMap));
        }
        return dataSetX;
    }

    private DataSetX aggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        return calculateAggregate(process, cmeta);
    }

    private DataSetX calculateAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        // NONE reads the base input and other types read the offset input registered under their
        // code; no input yields null, which the callers skip.
        OrmInput input = cmeta.eq(FAFComparisonMetaEnum.NONE) ? process.getOrmInput() : process.getOffsetOrmInput(cmeta.getCode());
        if (input == null) {
            return null;
        }
        DataSetX dataSetX = getSession().fromInput(input);
        // 公式过滤
        FormulaFilterFunction func = process.getFormaluFilterFunc(dataSetX.getRowMeta());
        if (func != null) {
            // Filtering runs before roll-up and grouping, so excluded rows never reach the sums.
            dataSetX = dataSetX.filter(func);
        }
        if (process.isIndexRollUp()) {
            Tuple<String, Integer> analysisPeriodMap = process.getAnalysisPeriodTuple();
            // 索引滚动
            dataSetX = dataSetX.map(new FAFIndexRollUpMapFunction(dataSetX.getRowMeta(), analysisPeriodMap.item1,analysisPeriodMap.item2));
            // 公式中的索引滚动的索引字段进行累加
            BusinessCRFormula crFormula = process.getCrFormula();
            String[] sumFields=new String[crFormula.getSymboFields().length];
            if (sumFields.length != 0) {
                int index = 0;
                String key;
                for (String fields : crFormula.getSymboFields()) {
                    // Formula fields ending in ".id" are summed under the name without that
                    // suffix, e.g. "org.id" becomes "org", while other fields keep their names.
                    if (fields.endsWith(".id")) {
                        key = fields.substring(0, fields.length() - 3);
                    }else{
                        key=fields;
                    }
                    sumFields[index]=key;
                    index++;
                }
                String[] groupFields = process.grouper();
                Grouper grouper = dataSetX.groupBy(groupFields);
                for (String field : sumFields) {
                    dataSetX = grouper.sum(field);
                }
            }
        }
        // 公式取值
        FormulaToValueMapFunction formulaFunc = process.getFormulaToValueMapFunction(dataSetX.getRowMeta());
        if (formulaFunc != null) {
            dataSetX = dataSetX.map(formulaFunc);
        }
        // 选择字段
        String[] calcFields = process.getcalcFieldArray();
        // An empty field array keeps every column.
        if (calcFields.length > 0) {
            dataSetX = dataSetX.select(calcFields);
        }
        FAFDateProcess dateProcess = process.getDateProcess();
        // Conversion runs only when the date settings ask for it and the row meta passes the
        // base-class date-field check.
        if (dateProcess.needProcess() && containDateField(dataSetX.getRowMeta())) {
            dataSetX = dataSetX.map(new FAFDateTimeToDateMapFunction(dataSetX.getRowMeta(), dateProcess));
        }
        if (process instanceof FAFIndex) {
            if (!((FAFIndex) process).getPeriodOffsetMap().isEmpty()) {
                FAFIndex fafIndex = (FAFIndex) process;
                dataSetX = dataSetX.map(new FAFOffsetMapFunction(dataSetX.getRowMeta(), fafIndex.getPeriodFieldName(), fafIndex.getPeriodOffsetMap()));
            }
        }
        String fieldName = process.getFieldName(cmeta.getPrefix());
        String aggregate = process.getAggregate();
        String[] aggdimension = process.getAggdimension();
        // 计数时按分组字段和聚合维度去重
        if (FAFIndexAggregateEnum.COUNT.eq(aggregate) && aggdimension != null) {
            String[] array = Stream.concat(Arrays.stream(process.grouper()), Arrays.stream(aggdimension)).distinct().toArray(String[]::new);
            dataSetX = dataSetX.distinct(array);
        }
        Grouper grouper = dataSetX.groupBy(process.grouper());
        DataSetX result;
        if (FAFIndexAggregateEnum.SUM.eq(aggregate)) {
            result = grouper.sum(process.getAggKey(), fieldName);
        } else if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
            // COUNT counts the "id" column into the output field instead of using the aggregate
            // key.
            result = grouper.count("id", fieldName);
        } else if (FAFIndexAggregateEnum.AVERAGE.eq(aggregate)) {
            result = grouper.reduceGroup(new FAFAvgReduceFunction(dataSetX.getRowMeta(), process, fieldName));
        } else if (FAFIndexAggregateEnum.MAX.eq(aggregate)) {
            result = grouper.max(process.getAggKey(), fieldName);
        } else if (FAFIndexAggregateEnum.MIN.eq(aggregate)) {
            result = grouper.min(process.getAggKey(), fieldName);
        } else {
            // Any aggregate name not matched above stops the whole calculation, and the name
            // appears in the message.
            throw new KDBizException(String.format(ResManager.loadKDString("不能处理的聚合方式：%s。", "FAFIndexAlgoxCalculateServiceImpl_0", "fi-psa-business", new Object[0]), aggregate));
        }
        return addLinkRow(result);
    }

    private DataSetX calculateFormula(IFormulaProcess process, FAFComparisonMetaEnum cmeta) {
        List<IAggregateProcess> list = process.getAllAggregateProcess();
        DataSetX result = null;
        String[] grouper = getGrouper(process);
        if(!list.isEmpty()){
            // The first aggregate is the base: if it is null the result is null even when later
            // aggregates have data, while null later aggregates are simply skipped.
            DataSetX left = aggregate(list.get(0), cmeta);
            if (left != null && list.size()>1) {
                for (int i = 1; i < list.size(); i++) {
                    DataSetX right = aggregate(list.get(i), cmeta);
                    if (right != null) {
                        JoinDataSetX joinDataSetX = left.fullJoin(right);
                        for (String s : grouper) {
                            joinDataSetX = joinDataSetX.on(s, s);
                        }
                        left = joinDataSetX.withFunc(new FAFJoinFunction(left.getRowMeta(), right.getRowMeta(), grouper));
                    }
                }
            }
            if (left != null) {
                // The joined rows go to FAFCompositeIndexFormulaCalcMapFunction together with the
                // process, grouper and comparison type, which evaluates the formula.
                result = left.map(new FAFCompositeIndexFormulaCalcMapFunction(left.getRowMeta(), process, grouper, cmeta));
            }
        }
        // Null when the formula has no aggregates or its first aggregate had no input.
        return result;
    }



}
