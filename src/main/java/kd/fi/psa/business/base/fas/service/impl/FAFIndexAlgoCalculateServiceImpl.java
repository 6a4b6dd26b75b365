/*
 * Computes index result datasets with the Algo engine, producing one dataset per comparison type
 * (the base type plus any offset types). It then full-joins these on the grouping fields and
 * applies the comparison mapping to the merged rows. A per-type dataset comes from one of two
 * sources. An aggregate index is built by loading ORM input, then filtering, optional period
 * roll-up, formula evaluation, date and period adjustments and a final grouped aggregate. A
 * formula index has its aggregate parts computed the same way, full-joined, and evaluated by the
 * composite formula map.
 */
package kd.fi.psa.business.base.fas.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.fas.index.IAggregateProcess;
import kd.fi.psa.business.base.fas.index.IComparison;
import kd.fi.psa.business.base.fas.index.IFormulaProcess;
import kd.fi.psa.business.base.fas.index.func.FAFComparisonMapFunction;
import kd.fi.psa.business.base.fas.index.func.FAFCompositeIndexFormulaCalcMapFunction;
import kd.fi.psa.business.base.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.fi.psa.business.base.fas.index.func.FAFIndexRollUpMapFunction;
import kd.fi.psa.business.base.fas.index.func.FAFOffsetMapFunction;
import kd.fi.psa.business.base.fas.index.func.FormulaFilterFunction;
import kd.fi.psa.business.base.fas.index.func.FormulaToValueMapFunction;
import kd.fi.psa.business.base.fas.index.func.algo.FAFAdapterAlgoFilterFunction;
import kd.fi.psa.business.base.fas.index.func.algo.FAFAdapterAlgoFullJoin;
import kd.fi.psa.business.base.fas.index.func.algo.FAFAdapterAlgoFullJoinMapFunction;
import kd.fi.psa.business.base.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.fi.psa.business.base.fas.index.model.FAFDateProcess;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.FAFAlgoBaseService;
import kd.fi.psa.common.base.bservice.BusinessCRFormula;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;
import kd.fi.psa.common.base.fas.enums.FAFIndexAggregateEnum;

public class FAFIndexAlgoCalculateServiceImpl extends FAFAlgoBaseService {
    /**
     * Starts from the first comparison type that yields data: while left is null, the next type's
     * result becomes left rather than being joined, and later null results are skipped. Example:
     * with NONE and one offset type, NONE gives left, the offset set is full-joined on every
     * grouper field, and the comparison map runs once over the merged rows. Returns null when
     * every type yields null.
     */
    @Override
    public DataSet calculate(IComparison comparison) {
        // index result
        Set<FAFComparisonMetaEnum> baseMeta = comparison.getBaseComparisonTypeSet();
        DataSet left = null;
        for (FAFComparisonMetaEnum anEnum : baseMeta) {
            if (left == null) {
                left = calculate(comparison, anEnum);
                continue;
            }
            DataSet right = calculate(comparison, anEnum);
            // join
            String[] grouper = getGrouper(comparison);
            if (right != null) {
                // A full join keeps groups present on only one side. FAFAdapterAlgoFullJoin builds
                // both select lists from the two row metas and the grouper, and the same object
                // drives the map applied after the join.
                JoinDataSet joinDataSet = left.fullJoin(right);
                // on 分组
                for(String group : grouper) {
                    joinDataSet = joinDataSet.on(group, group);
                }
                // select 字段
                FAFAdapterAlgoFullJoin join =new FAFAdapterAlgoFullJoin(left.getRowMeta(),
                        right.getRowMeta(), grouper);
                logger.info("[psa][index]calculate FAFComparisonMetaEnum:{} leftjoinSelect:{} rightjoinSelect:{}",
                        anEnum.getCode(), join.getLeftSelect(), join.getRightSelect());
                left = joinDataSet.select(join.getLeftSelect(), join.getRightSelect()).finish()
                        .map(new FAFAdapterAlgoFullJoinMapFunction(join));

            }
        }
        DataSet result = left;
        if (left != null) {
            result = left.map(new FAFAdapterAlgoMapFunction(new FAFComparisonMapFunction(left.getRowMeta(), comparison)));
        }
        return result;
    }

    /**
     * Dispatches on the kind of comparison. Any failure in an aggregate index is wrapped in a
     * KDBizException naming the index and the original message. Formula indexes propagate their
     * exceptions unwrapped, and any other kind is rejected.
     */
    private DataSet calculate(IComparison comparison, FAFComparisonMetaEnum cmeta) {
        DataSet dataSet;
        if (comparison instanceof IAggregateProcess) {
            try {
                dataSet = aggregate((IAggregateProcess) comparison,cmeta);
            }catch (Exception ex){
                logger.error("[psa][index]calc",ex);
                throw new KDBizException(ex, new ErrorCode("iba-index-ex",
                        String.format(ResManager.loadKDString("指标（%1$s）计算发生错误：“%2$s”，请检查后重试。",
                                "FAFIndexAlgoCalculateServiceImpl_1", "fi-psa-business",
                                new Object[0]),
                                comparison.getIndexName(), ex.getMessage())));
            }
        } else if (comparison instanceof IFormulaProcess) {
            dataSet = calculateFormula((IFormulaProcess) comparison,cmeta);
        } else {
            throw new KDBizException(new ErrorCode("psa.algox.cal", "be unable to handle this type index"));
        }
        // When this comparison type has a link map, the period field is rewritten through it. This
        // is skipped for null datasets and for roll-up indexes.
        Map<Long, Long> linkMap = comparison.getLinkMap().get(cmeta.getCode());
        if (linkMap != null && dataSet != null && !comparison.isIndexRollUp()) {
            return dataSet.map(new FAFAdapterAlgoMapFunction(new FAFOffsetMapFunction(dataSet.getRowMeta(),
                    comparison.getPeriodFieldName(),linkMap)));
        }

        return dataSet;
    }

    private DataSet aggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        return calculateAggregate(process,cmeta);
    }


    private DataSet calculateAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        // NONE reads the base ORM input, and every other type reads the offset input registered
        // under its code. A missing input returns null, which leaves that type out of the join.
        OrmInput ormInput = cmeta.eq(FAFComparisonMetaEnum.NONE) ? process.getOrmInput() : process.getOffsetOrmInput(cmeta.getCode());
        if (ormInput == null) {
            return null;
        }
        DataSet dataSet = Algo.create("pa.fas.calculate.index")
                .createDataSet(new Input[]{(ormInput)});
        // The filter is built from the raw row meta, before any map or select changes the columns.
        FormulaFilterFunction func = process.getFormaluFilterFunc(dataSet.getRowMeta());
        if (func != null) {
            dataSet = dataSet.filter(new FAFAdapterAlgoFilterFunction(func));
        }

        // 如果指标结构上需要处理下滚
        if (process.isIndexRollUp()) {
            //处理期间下滚，并按分组汇总公式字段
            Tuple<String, Integer> analysisPeriodMap = process.getAnalysisPeriodTuple();
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFIndexRollUpMapFunction(dataSet.getRowMeta(),
                    analysisPeriodMap.item1, analysisPeriodMap.item2)));
            BusinessCRFormula crFormula = process.getCrFormula();
            // Symbol field names ending in ".id" are trimmed to the base field, so "org.id"
            // (length 6) becomes substring(0, 3) = "org", and each trimmed field is summed within
            // the grouper. With no symbol fields, the rolled-up rows are left ungrouped here.
            String[] sumField = new String[crFormula.getSymboFields().length];
            if (sumField.length != 0) {
                int index = 0;
                for (String fields : crFormula.getSymboFields()) {
                    String value;
                    if (fields.endsWith(".id")) {
                        value = fields.substring(0, fields.length() - 3);
                    } else {
                        value = fields;
                    }
                    sumField[index] = value;
                    index++;
                }
                String[] groupField = process.grouper();
                GroupbyDataSet groupedDataSet = dataSet.groupBy(groupField);
                for (String field : sumField) {
                    groupedDataSet = groupedDataSet.sum(field);
                }
                dataSet = groupedDataSet.finish();
            }
        }
        FormulaToValueMapFunction formulaToValueMapFunction = process.getFormulaToValueMapFunction(dataSet.getRowMeta());
        if (formulaToValueMapFunction != null) {
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(formulaToValueMapFunction));
        }
        // 一次性select出所有字段
        String[] calcFields = process.getcalcFieldArray();
        // An empty array leaves every column in place rather than selecting none.
        if ( calcFields.length > 0 ) {
            dataSet = dataSet.select(calcFields);
        }
        FAFDateProcess dateProcess = process.getDateProcess();
        // Runs only when the date process asks for handling and containDateField finds a date
        // column in the current row meta.
        if (dateProcess.needProcess() && containDateField(dataSet.getRowMeta())) {
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFDateTimeToDateMapFunction(dataSet.getRowMeta(), dateProcess)));
        }
        // 期间偏移map
        if(process instanceof FAFIndex && ! ((FAFIndex) process).getPeriodOffsetMap().isEmpty()) {
            // Only a FAFIndex with a non-empty period offset map gets its period field rewritten;
            // other aggregate processes skip this step.
            FAFIndex fafIndex = (FAFIndex) process;
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFOffsetMapFunction(dataSet.getRowMeta(),
                    fafIndex.getPeriodFieldName(),fafIndex.getPeriodOffsetMap())));
        }
        // The aggregate's output column is named from the comparison type's prefix, so each type
        // produces its value under its own name.
        String fieldName = process.getFieldName(cmeta.getPrefix());
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(process.grouper());
        String aggregate = process.getAggregate();
        DataSet result;
        if (FAFIndexAggregateEnum.SUM.eq(aggregate)) {
            result = groupbyDataSet.sum(process.getAggKey(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
            // COUNT counts rows per group, or counts distinct values of the aggregation dimension
            // fields when getAggdimension is non-null. Any unrecognised aggregate name fails with
            // a KDBizException that shows the name.
            String[] aggdimension = process.getAggdimension();
            if(aggdimension == null) {
                result = groupbyDataSet.count(fieldName).finish();
            } else {
                result = groupbyDataSet.countDistinct(aggdimension, fieldName).finish();
            }
        } else if (FAFIndexAggregateEnum.AVERAGE.eq(aggregate)) {
            result = groupbyDataSet.avg(process.getAggKey(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.MAX.eq(aggregate)) {
            result = groupbyDataSet.max(process.getAggKey(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.MIN.eq(aggregate)) {
            result = groupbyDataSet.min(process.getAggKey(), fieldName).finish();
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("不能处理的聚合方式：%s。",
                    "FAFIndexAlgoCalculateServiceImpl_0", "fi-psa-business",
                    new Object[0]), aggregate));
        }
        // Every successful aggregate path passes its grouped result through addLinkRow from the
        // base service before returning.
        return addLinkRow(result);
    }

    /**
     * Evaluates a formula index by aggregating each component under the same comparison type and
     * full-joining the results on the grouper. If the first component yields null, the method
     * returns null and the remaining components are never computed. A null later component is
     * skipped, so its columns are absent when the formula map runs. An empty component list also
     * returns null.
     */
    private DataSet calculateFormula(IFormulaProcess process,FAFComparisonMetaEnum cmeta) {
        List<IAggregateProcess> list = process.getAllAggregateProcess();
        DataSet result = null;
        String[] grouper = getGrouper(process);
        if (!list.isEmpty()) {
            DataSet left = aggregate(list.get(0),cmeta);
            if (left != null ) {
                if (list.size() > 1) {
                    for (int i = 1; i < list.size(); i++) {
                        DataSet right = aggregate(list.get(i),cmeta);
                        if (right != null) {
                            JoinDataSet joinDataSet = left.fullJoin(right);
                            // on
                            for(String group : grouper) {
                                joinDataSet = joinDataSet.on(group, group);
                            }
                            // select 字段
                            FAFAdapterAlgoFullJoin join =new FAFAdapterAlgoFullJoin(left.getRowMeta(),
                                    right.getRowMeta(), grouper);
                            left = joinDataSet.select(join.getLeftSelect(), join.getRightSelect()).finish()
                                    .map(new FAFAdapterAlgoFullJoinMapFunction(join));
                        }
                    }
                }
            }
            if (left != null) {
                // The composite formula map receives the process, the grouper and the comparison
                // type, and is applied once to the joined rows.
                result = left.map(new FAFAdapterAlgoMapFunction(new FAFCompositeIndexFormulaCalcMapFunction(left.getRowMeta(),
                        process, grouper,cmeta)));
            }
        }
        return result;
    }

}
