/*
 * Runs the summary step of a data sync in batches on an AlgoX job session. Each exec call takes up
 * to 1000 merge inputs from the summary descriptor. For each input it groups detail rows by every
 * dimension and writes the rows flagged collectstatus 0 back to the detail table. The rest are
 * optionally co-grouped with prior summary rows and inserted into the summary table. The position
 * counter is the only state kept between calls, so one instance walks the list once.
 */
package kd.fi.psa.business.base.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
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
import kd.fi.psa.business.base.datasync.exec.func.SyncDataToSumGroupReduceFunction;
import kd.fi.psa.business.base.datasync.exec.input.sum.MergeInput;

public class AlgoxSummaryExec implements Exec<JobSession, Boolean> {
    private static final int batchSize = 1000;
    private final DataExecSummary syncSummary;
    private final List<MergeInput> mergeInputs;

    /**
     * Start index of the next batch. It advances by batchSize on every call and is never reset.
     */
    private int pos = 0;

    public AlgoxSummaryExec(DataExecSummary syncSummary) {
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
            // With 2500 inputs, successive calls process 0–999, 1000–1999 and 2000–2499. After
            // that hasNext turns false and exec returns false.
            List<MergeInput> collect = mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
            pos += batchSize;
            if (collect.isEmpty()) {
                return null;
            }

            for (MergeInput mergeInput : collect) {
                execSummary(session, mergeInput);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds and outputs the whole dataflow for one merge input. The model comes from the shared
     * summary descriptor.
     */
    private void execSummary(JobSession session, MergeInput mergeInput) {
        DataSyncModel syncModel = syncSummary.getModel();

        DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());
        // Hash dimensions are filled first so the groupBy below can use them as keys.
        if (syncModel.haveHashDim()) {
            dsxDetail = dsxDetail.map(new FillDimensionHashMapFunction(dsxDetail.getRowMeta(), syncModel.getHashDimensionList()));
        }

        // 把detail表的按维度分组集合用于计算
        DataSetX dsxGroup = dsxDetail.groupBy(syncModel.getAllDimensionFieldArray())
                .reduceGroup(
                        new SyncDataToSumGroupReduceFunction(dsxDetail.getRowMeta(),
                                syncModel.getOrdinaryMeasure()));

        // 汇总后，符合要求的回写到detail表
        outToDetailTable(dsxGroup.filter("collectstatus = 0"));

        // 只同步回写符合要求的
        DataSetX dsxSum = dsxGroup.filter("collectstatus = 1");

        Input[] preDataInput = mergeInput.getSumInput();
        if (preDataInput != null) {
            // 加载要参与计算的上期数据
            DataSetX dsxPreData = session.fromInput(preDataInput);
            // Marks every prior row with summaryid 1, the value that the filter before the insert
            // keeps.
            dsxPreData = dsxPreData.addFields(new Field[]{new Field("summaryid", DataType.LongType)}, new Object[]{1L});

            dsxSum = coCalc(dsxSum, dsxPreData);
        }

        // 过滤出要写入汇总表的数据
        DataSetX dsxOutToSum = dsxSum.
                filter("summaryid = 1")
                .removeFields("summaryid", "operationstatus", "collectstatus");

        // 补充创建时间
        dsxOutToSum = dsxOutToSum.addFields(new Field[]{
                new Field("createtime", DataType.TimestampType)}, new Object[]{new Date()});

        // The insert SQL is built from the final row meta, after the helper columns are removed
        // and createtime is added. The Date is created once per merge input, so all rows inserted
        // for it share one timestamp.
        XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(dsxOutToSum.getRowMeta());
        Output dbOutputSum = new XDbCustomizedOutput(xsqlBuilder, dsxOutToSum.getRowMeta());

        dsxOutToSum.output(dbOutputSum);
    }

    /**
     * Co-groups current sums with prior data on every dimension field except the period field. The
     * two sides belong to different periods and would never match on it.
     */
    private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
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

    private void outToDetailTable(DataSetX dsxOutToDetail) {
        DataSyncModel syncModel = syncSummary.getModel();

        XSQLBuilder updateDetail = syncModel.getUpdateDetailTableSQL();
        Output dbOutputDetail = new XDbCustomizedOutput(updateDetail);

        // Only summaryid and id, plus dimhash when hash dimensions exist, are passed to the
        // detail-table update.
        if (syncModel.haveHashDim()) {
            dsxOutToDetail.select("summaryid", "dimhash", "id").output(dbOutputDetail);
        } else {
            dsxOutToDetail.select("summaryid", "id").output(dbOutputDetail);
        }
    }
}
