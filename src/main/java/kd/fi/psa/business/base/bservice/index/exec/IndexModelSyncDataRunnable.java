/*
 * Rebuilds an index model's stored data. It validates the model, deletes the rows for the
 * requested orgs and periods, then runs each index's calculator once per index entry and per
 * schema, writing the reshaped result into the model's table. Schemas and exec params must be set
 * through the setters before run, because their getters throw when these are missing. The callback
 * is optional. Any exception stops the whole run, is logged, and is reported through the
 * callback's onFail instead of onFinish.
 */
package kd.fi.psa.business.base.bservice.index.exec;

import java.time.LocalDate;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.algox.XDbCustomizedGenerateIDOutput;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.algox.XSQLBuilderType;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.IndexCalcParam;
import kd.fi.psa.business.base.bservice.index.IndexCalculator;
import kd.fi.psa.business.base.bservice.index.IndexValueLink;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.index.IndexModelSyncDataExecParams;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;
import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;

/**
 * 指标模型同步数据线程
 */
public class IndexModelSyncDataRunnable implements Runnable {

    private final static Log logger = LogFactory.getLog(IndexModelSyncDataRunnable.class);

    private final IndexModelBusinessDynamic indexmodel;

    /**
     * Each index entry is calculated once per schema, so 3 entries and 2 schemas give 6 calculator
     * runs.
     */
    private List<IndexModelSchemaBusinessDynamic> schemas;

    /**
     * Receives the success or failure notice at the end of run; when unset, getCallBack supplies a
     * default.
     */
    private IIndexModelSyncDataCallBack callBack;

    /**
     * Holds the org list, period type and period range, which both the delete step and every
     * schema's calculation parameters use.
     */
    private IndexModelSyncDataExecParams params;

    /**
     * Only the model is kept here; schemas, params and callback come from the setters.
     */
    public IndexModelSyncDataRunnable(IndexModelBusinessDynamic model, String requestId) {
        this.indexmodel = model;
    }

    @Override
    public void run() {
        try {
            this.indexmodel.validToUse(); // valid config
            // Old rows are deleted before any calculation, so running again for the same orgs and
            // periods replaces data rather than adding to it.
            this.clearOldData(); // 数据清理

            DynamicObjectCollection indexEntry = this.indexmodel.getIndexEntry();
            for (DynamicObject dynamicObject : indexEntry) {
                // The pk of the entry's "index" reference selects the calculator, and "valuetype"
                // becomes its comparison type.
                Object indexPk = dynamicObject.getDynamicObject("index").getPkValue();
                for (IndexModelSchemaBusinessDynamic schema : this.getSchemas()) {
                    // input data set
                    this.syncData(indexPk, dynamicObject.getString("valuetype"), schema);
                }
            }

            // 通知成功 更新执行状态
            this.onFinish();
        } catch (Exception ex) {
            logger.error("psa.indexmodel", ex);
            // 通知失败 执行状态
            this.onFail(ex);
        }
    }

    /**
     * Builds one DELETE on the table "t_" plus the model's view number, with columns named "f"
     * plus the field number. The org filter always applies. The period filter is a timestamp range
     * or a list of period ids, depending on the period type.
     */
    private void clearOldData() {
        IndexModelSyncDataExecParams params = this.getParams();

        XSQLBuilder xsqlBuilder = new XSQLBuilder("t_" + this.indexmodel.getTableNumberView(),
            XSQLBuilderType.DELETE);
        // 公司
        xsqlBuilder.in("f" + this.indexmodel.getOrgField().getNumber(), DataType.LongType,
            params.getOrgList());
        // 期间类型
        if (IndexModelPeriodType.DATE.eq(params.getPeriodType())) {
            FAFDateRange dateRange = new FAFDateRange(params.getStartDate(), params.getEndDate());
            LocalDate startDate = dateRange.getStartLocalDate(), endDate =
                dateRange.getEndLocalDate();
            // The upper bound is the day after the end date, so a range from the 1st to the 31st
            // becomes the 1st to the following 1st, which covers rows stamped at any time on the
            // 31st.
            xsqlBuilder
                .betweenAnd("f" + this.indexmodel.getPeriodField().getNumber(),
                    DataType.TimestampType)
                .params(startDate, endDate.plusDays(1L));
        } else {
            xsqlBuilder.in("f" + this.indexmodel.getPeriodField().getNumber(), DataType.LongType,
                params.getPeriodList());
        }

        DB.execute(DBRoute.of("fi"), xsqlBuilder.toDeleteSQL(), xsqlBuilder.getParams());
    }

    /**
     * Runs one calculation for one index, value type and schema. The type of the calculator's
     * result picks the local or the distributed write path.
     */
    private void syncData(Object indexPkId, String valueType,
        IndexModelSchemaBusinessDynamic schema) {

        IndexCalculator indexCalculator = BusinessDynamicFactory.createIndexCalculator(indexPkId);
        IndexCalcParam indexCalcParam = schema.buildIndexCalcParam(this.getParams());
        indexCalcParam.setComparisonType(valueType);

        Object data = indexCalculator.execute(indexCalcParam);
        if (data instanceof DataSet) {
            this.inputDataSet(indexCalculator.getPkValue(), (DataSet) data);
        } else if (data instanceof DataSetX) {
            this.inputDataSetX(indexCalculator.getPkValue(), (DataSetX) data);
        } else {
            // Any other result, null included, writes nothing and also skips the commit below.
            return;
        }

        // 提交
        indexCalculator.commit();
    }

    /**
     * Flat-maps each row against the model's dimensions and the value links of the calculated
     * index, then inserts through the id-generating output. If the index has no value links,
     * nothing is written and only an error is logged, yet syncData still commits.
     */
    private void inputDataSetX(Object pkValue, DataSetX dataSetX) {
        List<Dimension> dimensionList = this.indexmodel.getDimensions();
        List<IndexValueLink> valueLinks = this.indexmodel.getIndexValueLinkList(pkValue);
        if (valueLinks.isEmpty()) {
            logger.error("psa.indexmodel.syncdata valueLinks isEmpty.");
            return;
        }
        dataSetX = dataSetX.flatMap(
            new IndexModelFlatMapFunction(dataSetX.getRowMeta(), dimensionList, valueLinks));

        // 写入数据
        XSQLBuilder xsqlBuilder = this.indexmodel.buildInsertSQL(dataSetX.getRowMeta());
        XDbCustomizedGenerateIDOutput output = new XDbCustomizedGenerateIDOutput(xsqlBuilder);
        dataSetX.output(output);
    }

    /**
     * This local path reshapes rows with reduceGroup and the same dimensions and links. It then
     * writes each row's values in the order of the reduced row meta, the same meta that
     * buildInsertSQL used to build the insert.
     */
    private void inputDataSet(Object pkValue, DataSet dataSet) {
        List<Dimension> dimensionList = this.indexmodel.getDimensions();
        List<IndexValueLink> valueLinks = this.indexmodel.getIndexValueLinkList(pkValue);
        if (valueLinks.isEmpty()) {
            logger.error("psa.indexmodel.syncdata valueLinks isEmpty.");
            return;
        }
        DataSet reduced = dataSet.reduceGroup(
            new IndexModelAlgoFlatMapFunction(dataSet.getRowMeta(), dimensionList, valueLinks));

        // 写入数据
        XSQLBuilder xsqlBuilder = this.indexmodel.buildInsertSQL(reduced.getRowMeta());
        XDbCustomizedGenerateIDOutput output = new XDbCustomizedGenerateIDOutput(xsqlBuilder);
        // The output must be opened before the first write and closed after the last row.
        output.open();
        try {
            for (Row row : reduced) {
                // The cast to AbstractRow exposes values() as the parameter array for one insert.
                output.write(((AbstractRow) row).values());
            }
        } finally {
            output.close();
        }
    }

    public List<IndexModelSchemaBusinessDynamic> getSchemas() {
        // This check runs only when the first index entry is reached, after clearOldData has
        // already deleted rows; with no index entries it never runs.
        if (this.schemas == null || this.schemas.isEmpty()) {
            throw new KDBizException("sync data schema is empty.");
        }
        return this.schemas;
    }

    public void setSchemas(List<IndexModelSchemaBusinessDynamic> schemas) {
        this.schemas = schemas;
    }

    public IndexModelSyncDataExecParams getParams() {
        // clearOldData calls this first, so missing params fail before anything is deleted.
        if (this.params == null) {
            throw new KDBizException("sync data params is null.");
        }
        return params;
    }

    public void setParams(IndexModelSyncDataExecParams params) {
        this.params = params;
    }

    private void onFinish() {
        this.getCallBack().onFinish(null);
    }

    private void onFail(Exception ex) {
        this.getCallBack().onFail(null, ex.getMessage());
    }

    /**
     * Lazily installs an anonymous implementation with no overrides, so onFinish and onFail always
     * have a target.
     */
    public IIndexModelSyncDataCallBack getCallBack() {
        if (this.callBack == null) {
            this.callBack = new IIndexModelSyncDataCallBack() {};
        }
        return callBack;
    }

    public void setCallBack(IIndexModelSyncDataCallBack callBack) {
        this.callBack = callBack;
    }
}
