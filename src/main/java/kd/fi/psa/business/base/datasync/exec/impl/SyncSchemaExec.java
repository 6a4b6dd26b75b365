/*
 * Runs a data-sync schema's inputs in batches: the constructor asks the schema for its input
 * groups, and each exec call flattens the next batch of groups into one array and hands it to the
 * subclass's exec(session, Input[]). Callers loop on hasNext and exec, which share the pos cursor.
 * outToDetail stamps a result with one sync time and writes it through the schema's detail insert
 * builder.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.fi.psa.business.base.algox.XDbCustomizedOutput;
import kd.fi.psa.business.base.bservice.limit.LimitCountValidator;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasync.exec.Exec;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;

public abstract class SyncSchemaExec<T extends DataSyncSchema<? extends DataSource>> implements Exec<JobSession, DataSetX> {

    protected final T schema;
    protected final DataSyncParams params;

    /**
     * Groups of inputs from schema.getInputs; pos counts groups already handed out, not single
     * inputs.
     */
    protected List<List<Input>> inputs;
    protected int pos = 0;
    //单批执行输入的数量
    private Integer batchSize;

    public SyncSchemaExec(T schema, DataSyncParams params) {
        this.schema = schema;
        this.params = params;
        this.inputs = schema.getInputs(params);
    }

    public T getSchema() {
        return this.schema;
    }

    @Override
    public boolean hasNext() {
        return inputs != null && pos < inputs.size();
    }

    @Override
    public DataSetX exec(JobSession session) {
        if(inputs == null || inputs.isEmpty()){
            return null;
        }
        //分批执行，如果没有数据则提前结束
        Input[] collect = inputs.stream().skip(pos).limit(getBatchSize())
                .flatMap(Collection::stream).toArray(Input[]::new);
        pos += getBatchSize();
        if(collect.length == 0){
            return null;
        }
        return this.exec(session, collect);
    }

    //批量执行大小
    public int getBatchSize(){
        // Read once from LimitCountValidator and cached, so later changes to the limit do not
        // affect this instance.
        if(batchSize == null){
            LimitCountValidator validator = new LimitCountValidator("syncdata_input_batchsize",128,1,32);
            batchSize = validator.getCount();
        }
        return batchSize;
    }

    protected abstract DataSetX exec(JobSession session, Input[] inputs);

    protected void outToDetail(DataSetX dsx){
        //添加同步时间
        Date date = new Date();
        DataSetX out = dsx.addFields(
                new Field[]{new Field("createtime", DataType.TimestampType), new Field("createstamp", DataType.LongType)},
                new Object[]{date, date.getTime()});
        //此处输出明细集合
        out.output(new XDbCustomizedOutput(schema.buildXSQLBuilderInsertDetail(out.getRowMeta())));
    }

}
