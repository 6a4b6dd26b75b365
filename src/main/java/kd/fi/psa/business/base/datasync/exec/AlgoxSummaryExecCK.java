/*
 * Summarises without grouping and without writing back to the detail table. For each merge input
 * it may first transform prior summary rows through ClickHouseOffsetPeriodMapFunction and insert
 * them straight into the summary table. It then copies the detail rows, through
 * ClickHouseCopyToSumMapFunction when a calculation config exists, stamps a creation time and
 * inserts them too. Batching and the position counter work as in AlgoxSummaryExec, with up to 1000
 * merge inputs per exec call.
 */
package kd.fi.psa.business.base.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.fi.psa.business.base.algox.XDbCustomizedOutput;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;
import kd.fi.psa.business.base.datasync.exec.data.DataExecSummary;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.func.ClickHouseCopyToSumMapFunction;
import kd.fi.psa.business.base.datasync.exec.func.ClickHouseOffsetPeriodMapFunction;
import kd.fi.psa.business.base.datasync.exec.input.sum.MergeInput;

public class AlgoxSummaryExecCK implements Exec<JobSession, Boolean> {
    private static final int batchSize = 1000;
    private final DataExecSummary syncSummary;
    private final List<MergeInput> mergeInputs;

    private int pos = 0;

    public AlgoxSummaryExecCK(DataExecSummary syncSummary) {
        this.syncSummary = syncSummary;
        this.mergeInputs = syncSummary.getMergeInputs();
    }

    @Override
    public boolean hasNext() {
        return mergeInputs != null && pos < mergeInputs.size();
    }

    @Override
    public Boolean exec(JobSession session) {
        if (hasNext()) {
            // Takes the slice starting at pos. pos then moves by a full batch even when fewer
            // inputs remained, which simply ends the iteration.
            List<MergeInput> collect = mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
            pos += batchSize;
            if (collect.isEmpty()) {
                return null;
            }

            for (MergeInput mergeInput : collect) {
                summary(session, mergeInput);
            }
            return true;
        }
        return false;
    }

    private void summary(JobSession session, MergeInput mergeInput) {
        DataSyncModel syncModel = syncSummary.getModel();

        DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());

        Input[] preDataInput = mergeInput.getSumInput();
        // Prior rows are used only when the model asks for calculation and a sum input exists.
        // Otherwise only detail rows reach the summary table.
        if (syncModel.needCalc() && preDataInput != null) {
            // 加载要参与计算的上期数据
            DataSetX dsxPreData = session.fromInput(preDataInput);
            // 计算后，直接写入数据库
            dsxPreData = dsxPreData.flatMap(
                    new ClickHouseOffsetPeriodMapFunction(dsxPreData.getRowMeta(),
                            syncSummary.buildDataExecCalculate()));

            Output dbOutputSum = new XDbCustomizedOutput(syncModel.buildXSQLBuilderInsertSum(dsxPreData.getRowMeta()));
            dsxPreData.output(dbOutputSum);
        }

        DataSetX dsxOutToSum;
        // A separate calculation config is built here, independent of the prior-data branch. A
        // null result means detail rows are inserted unchanged.
        DataExecCalculate execCalculate = syncSummary.buildDataExecCalculate();
        if (execCalculate != null) {
            dsxOutToSum = dsxDetail.map(
                    new ClickHouseCopyToSumMapFunction(dsxDetail.getRowMeta(), execCalculate));
        } else {
            dsxOutToSum = dsxDetail;
        }

        // 补充创建时间
        dsxOutToSum = dsxOutToSum.addFields(new Field[]{
                new Field("createtime", DataType.TimestampType)}, new Object[]{new Date()});

        // The insert SQL is derived from the row meta after createtime is added, so the column set
        // matches the output.
        Output dbOutputSum = new XDbCustomizedOutput(syncModel.buildXSQLBuilderInsertSum(dsxOutToSum.getRowMeta()));

        dsxOutToSum.output(dbOutputSum);
    }
}
