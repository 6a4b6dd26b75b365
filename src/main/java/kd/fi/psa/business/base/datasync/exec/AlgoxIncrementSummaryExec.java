/*
 * Plans incremental summarisation over a list of merge inputs, up to 1000 per session. For each
 * input, detail rows are matched against summary rows on every dimension. Matches that need no new
 * summary only update the detail's summaryid. The rest go to the summary table, first recalculated
 * against the previous period when calculation is required, and are then split into updates and
 * inserts. A cursor into the input list makes successive exec calls take successive batches.
 */
package kd.fi.psa.business.base.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.fi.psa.business.base.algox.XDbCustomizedOutput;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.datasync.exec.data.DataExecSummary;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.func.CalcAndComplementCoGroupFunction;
import kd.fi.psa.business.base.datasync.exec.func.FillDimensionHashMapFunction;
import kd.fi.psa.business.base.datasync.exec.func.IncrementSummaryCoGroupFunction;
import kd.fi.psa.business.base.datasync.exec.func.IncrementSummaryGroupReduceFunction;
import kd.fi.psa.business.base.datasync.exec.input.sum.MergeInput;

public class AlgoxIncrementSummaryExec implements Exec<JobSession, Boolean> {

    private static final int batchSize = 1000;

    private final DataExecSummary syncSummary;

    private final List<MergeInput> mergeInputs;

    /**
     * Index of the next unprocessed merge input. It advances by a full batchSize even for a short
     * last batch. For example, 2500 inputs give batches starting at 0, 1000 and 2000, after which
     * pos is 3000 and hasNext is false.
     */
    private int pos = 0;

    public AlgoxIncrementSummaryExec(DataExecSummary summary) {
        syncSummary = summary;
        mergeInputs = summary.getIncrementMergeInputs();
    }

    @Override
    public boolean hasNext() {
        return mergeInputs != null && this.pos < mergeInputs.size();
    }

    @Override
    public Boolean exec(JobSession session) {
        if (this.hasNext()) {
            // All inputs of the batch are planned into the same session.
            List<MergeInput> collect = mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
            this.pos += batchSize;

            if (collect.isEmpty()) {
                return null;
            }

            for (MergeInput mergeInput : collect) {
                execSummary(session, mergeInput);
            }
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    private void execSummary(JobSession session, MergeInput mergeInput) {
        DataSyncModel syncModel = syncSummary.getModel();

        DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());

        DataSetX dsxSummary;
        // With hash dimensions, the summary is built from the detail itself: hash values are
        // filled in, then rows are grouped by organisation and reduced. Otherwise the stored
        // summary input is used.
        if (syncModel.haveHashDim()) {
            dsxDetail = dsxDetail.map(new FillDimensionHashMapFunction(dsxDetail.getRowMeta(), syncModel.getHashDimensionList()));
            dsxSummary = dsxDetail.groupBy(new String[]{syncModel.getOrgNumber()})
                    .reduceGroup(new IncrementSummaryGroupReduceFunction(dsxDetail.getRowMeta(), syncSummary));
        } else {
            dsxSummary = session.fromInput(mergeInput.getSumInput());
        }

        // When calculation is needed, only current-period summary rows take part in the match.
        // dsxSummary stays unfiltered so it can still supply the previous-period rows below.
        DataSetX dsxFiltered = syncSummary.needCalc() ? dsxSummary.filter(syncModel.getPeriodNumber() + " = " + syncSummary.getPeriodId()) : dsxSummary;

        List<String> fields = syncModel.getAllDimensionFields();
        CoGroupDataSetX dsxCo = dsxDetail.coGroup(dsxFiltered,
                new IncrementSummaryCoGroupFunction(dsxDetail.getRowMeta(), fields, syncModel.getOrdinaryMeasure()));

        for (String field : fields) {
            dsxCo.on(field, field);
        }

        //汇总结果为新增，且都是ID为0的数据，入明细表更新summaryid即可;
        DataSetX dsxOutToDetail = dsxCo.filter("collectstatus = 0");
        outToDetailTable(dsxOutToDetail);

        //汇总结果需要入汇总表的数据，汇总结果需要按期间做计算的
        DataSetX dsxSum = dsxCo.filter("collectstatus = 1");

        //是否需要计算，需要计算则做自关联table补全
        if (syncSummary.needCalc()) {
            // The previous period's rows come from the same summary set. coCalc pairs them with
            // the current rows to derive calculated measures and fill gaps.
            DataSetX dsxPreData = dsxSummary.filter(syncModel.getPeriodNumber() + "= " + syncSummary.getPrePeriodId());
            dsxSum = coCalc(dsxSum, dsxPreData);
        }

        // summaryid = 0 的更新汇总表，summaryid = 1 的新增入汇总表
        DataSetX dsXfilterUpdate = dsxSum.filter("summaryid = 0").select(syncModel.getUpdateSelectRows());
        Output updateOutput = new XDbCustomizedOutput(syncModel.getUpdateSumTableSQL(), dsXfilterUpdate.getRowMeta());
        dsXfilterUpdate.output(updateOutput);

        // Flag and status columns are dropped so they are not in the row meta the insert SQL is
        // built from.
        DataSetX dsxOutToSum = dsxSum.filter("summaryid = 1").removeFields("summaryid", "operationstatus", "collectstatus");
        this.outToSumTable(dsxOutToSum);
    }

    /**
     * Joins on all dimensions except the period, so each current row meets the previous-period row
     * that differs from it only in period.
     */
    public DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
        DataSyncModel syncModel = syncSummary.getModel();

        CoGroupDataSetX coGroupDataSetX = dsxSum.coGroup(dsxPreData,
                new CalcAndComplementCoGroupFunction(dsxSum.getRowMeta(), syncSummary.buildDataExecCalculate()));

        List<String> fields = syncModel.getAllDimensionFields();
        for (String field : fields) {
            if (Objects.equals(field, syncModel.getPeriodNumber())) {
                continue;
            }

            coGroupDataSetX.on(field, field);
        }

        return coGroupDataSetX;
    }

    /**
     * Only summaryid and id, plus dimhash when hash dimensions exist, are passed to the detail
     * update.
     */
    private void outToDetailTable(DataSetX dsxOutToDetail) {
        DataSyncModel syncModel = syncSummary.getModel();

        XSQLBuilder updateDetail = syncModel.getUpdateDetailTableSQL();
        Output dbOutputDetail = new XDbCustomizedOutput(updateDetail, updateDetail.getRowMeta());
        if (syncModel.haveHashDim()) {
            dsxOutToDetail.select("summaryid", "dimhash", "id").output(dbOutputDetail);
        } else {
            dsxOutToDetail.select("summaryid", "id").output(dbOutputDetail);
        }
    }

    public void outToSumTable(DataSetX dsxOutToSum) {
        DataSyncModel syncModel = syncSummary.getModel();

        // The Date is created once while the plan is built, so every inserted row in this batch
        // gets the same createtime.
        dsxOutToSum = dsxOutToSum.addFields(
                new Field[]{new Field("createtime", DataType.TimestampType)},
                new Object[]{new Date()});

        XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(dsxOutToSum.getRowMeta());
        Output dbOutputSum = new XDbCustomizedOutput(xsqlBuilder);
        dsxOutToSum.output(dbOutputSum);
    }

}
