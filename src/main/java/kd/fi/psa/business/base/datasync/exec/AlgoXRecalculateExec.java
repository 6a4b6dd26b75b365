/*
 * Recalculates summary rows for a period by pairing the current period's summary data with the
 * previous period's and writing the results back to the summary table. Both inputs get a zero
 * _dbflag column, and the co-group function decides the flag for each row. The flagged rows are
 * then split into an insert output and an update output on the fi route.
 */
package kd.fi.psa.business.base.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.fi.psa.business.base.algox.XDbOutput;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.datasync.exec.data.DataExecRecalculate;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.func.RecalcAndComplementCoGroupFunction;

/**
 * 重新计算（补全）
 */
public class AlgoXRecalculateExec implements Exec<JobSession, Boolean> {

    private final DataExecRecalculate dataExecRecalculate;

    public AlgoXRecalculateExec(DataExecRecalculate dataExecRecalculate) {
        this.dataExecRecalculate = dataExecRecalculate;
    }

    @Override
    public Boolean exec(JobSession session) {
        execRecalculate(session);
        // Always reports work done, so a caller's session loop stops after the first session.
        return Boolean.TRUE;
    }

    private void execRecalculate(JobSession session) {
        DataSyncModel syncModel = this.dataExecRecalculate.getModel();

        DataSetX currPeriodSum = session.fromInput(this.dataExecRecalculate.getCurrPeriodSumInput());
        DataSetX prevPeriodSum = session.fromInput(this.dataExecRecalculate.getPrevPeriodSumInput());

        // Both sides carry the same extra column so the co-group sees matching row metas. Rows
        // still at 0 after the co-group match neither output filter and are not written.
        currPeriodSum = currPeriodSum.addFields(new Field[]{new Field("_dbflag", DataType.IntegerType)}, new Object[]{0});
        prevPeriodSum = prevPeriodSum.addFields(new Field[]{new Field("_dbflag", DataType.IntegerType)}, new Object[]{0});

        //计算
        DataSetX dsxOutToSum = coCalc(currPeriodSum, prevPeriodSum);

        //入汇总表
        dsxOutToSum = dsxOutToSum.addFields(
                new Field[]{new Field("createtime", DataType.TimestampType)},
                new Object[]{new Date()});
        // Rows flagged 1 are inserted. The flag and status columns are dropped so they are not
        // part of the row meta the INSERT is built from.
        DataSetX dsxInsertSum = dsxOutToSum.filter("_dbflag = 1")
                .removeFields("_dbflag", "operationstatus", "collectstatus");

        XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(dsxInsertSum.getRowMeta());
        Output dbOutputInsertSum = new XDbOutput("fi", xsqlBuilder.toSQL(), dsxInsertSum.getRowMeta());
        dsxInsertSum.output(dbOutputInsertSum);

        //更新
        DataSetX dsxUpdateSum = dsxOutToSum.filter("_dbflag = 2").select(syncModel.getUpdateCalcMeasureSelectRows());
        String updateSQL = syncModel.getUpdateCalcMeasureSumTableSQL();
        Output dbOutputUpdateSum = new XDbOutput("fi", updateSQL, dsxUpdateSum.getRowMeta());
        dsxUpdateSum.output(dbOutputUpdateSum);
    }

    /**
     * Joins on every dimension except the period field, so a current row meets the previous-period
     * row with the same other dimensions. For example, dimensions org, account and period join on
     * org and account only.
     */
    private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData){
        DataSyncModel syncModel = this.dataExecRecalculate.getModel();

        CoGroupDataSetX coGroupDataSetX = dsxSum.coGroup(dsxPreData,
                new RecalcAndComplementCoGroupFunction(dsxSum.getRowMeta(), dataExecRecalculate.buildDataExecCalculate()));

        List<String> fields = syncModel.getAllDimensionFields();
        for (String field : fields) {
            if (Objects.equals(field, syncModel.getPeriodNumber())) {
                continue;
            }

            coGroupDataSetX.on(field, field);
        }

        return coGroupDataSetX;
    }
}
