/*
 * Feeds general-ledger balance rows into an algo job: createIterator fetches them through
 * GlServiceHelper.getBalance and turns each row map into an array in rowMeta's field order. A null
 * or empty result yields an empty iterator, and any exception is rethrown as a KDBizException with
 * error code glBalance_querydata_1001.
 */
package kd.fi.psa.business.base.datasync.exec.input.glbalance;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.business.base.datasync.param.BalanceQueryParam;
import kd.fi.psa.business.base.datasync.util.GlServiceHelper;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;

/**
 * 查询科目余额数据源数据
 */
public class GlBalanceCustomizedInput implements CustomizedInput {
    private static final Log logger = LogFactory.getLog(GlBalanceCustomizedInput.class);
    
    private static final long serialVersionUID = -8605971295975059167L;

    private final BalanceQueryParam request;
    private final RowMeta rowMeta;

    public GlBalanceCustomizedInput(RowMeta rowMeta, BalanceQueryParam request) {
        this.rowMeta = rowMeta;
        this.request = request;
        String jsonParam = SerializationUtils.toJsonString(request);
        logger.info("[faf] GlBalance queryData new : {}", jsonParam);
    }

    @Override
    public Iterator<Object[]> createIterator() {
        try {
            String jsonParam = SerializationUtils.toJsonString(request);
            logger.info("[faf] GlBalance queryData jsonParam: {}", jsonParam);
            // Rows are read by rowMeta field name, so the map keys must match those names.
            List<Map<String,Object>> res = GlServiceHelper.getBalance(request);
            //拼装格式有序数据
            if (CollectionUtils.isNotEmpty(res)) {
                logger.info("[faf] bcm queryData retrun: {}", res.size());
                String[] fieldNames = rowMeta.getFieldNames();
                int fieldLength = fieldNames.length;
                return res.stream().map(inputArr -> {
                    Object[] outArr = new Object[fieldLength];
                    for (int i = 0; i < fieldLength; i++) {
                        // The period column always takes the request's period id instead of any
                        // value in the row; every other field is copied by name and is null when
                        // the row has no such key. For example, fields [account, period, amount]
                        // with row {account: A1, amount: 100} give [A1, the period id, 100].
                        if("period".equals(fieldNames[i])){
                            outArr[i] = request.getPeriodId();
                        }else {
                            outArr[i] = inputArr.get(fieldNames[i]);
                        }
                    }
                    return outArr;
                }).iterator();
            }
        } catch (Exception ex) {
            logger.info("[faf] GlBalance queryData Exception:", ex);
            // The message names the GLBALANCE form id, not a data source number from the request.
            String message = String.format(ResManager.loadKDString("科目余额表数据源（%1$s）中，%2$s", "GlBalanceCustomizedInput_0", "fi-psa-business", new Object[0]), DataSourceTypeEnum.GLBALANCE.getFormId(), ex.getMessage());
            throw new KDBizException(ex,
                    new ErrorCode("glBalance_querydata_1001",
                            message
                    )
            );
        }
        // Reached when the service returns null or an empty list.
        return Collections.emptyIterator();
    }

    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }
}
