/*
 * Feeds rows from the consolidation data service into an algo job: createIterator queries the
 * service with the serialized BcmApiRequest, then reorders each returned row into the column order
 * of rowMeta. Fields are matched by name to the returned dimension names, and the last field takes
 * the column right after the dimensions. Failures of any kind surface as a KDBizException naming
 * the request's data source number.
 */
package kd.fi.psa.business.base.datasync.exec.input.bcm;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.psa.common.base.common.FAFUtils;

/**
 * 查询合并数据源数据
 */
public class BCMCustomizedInput implements CustomizedInput {
    private static final long serialVersionUID = 2902978845120188795L;

    private static final Log logger = LogFactory.getLog(BCMCustomizedInput.class);

    private final BcmApiRequest request;
    private final RowMeta rowMeta;

    public BCMCustomizedInput(RowMeta rowMeta, BcmApiRequest request) {
        this.rowMeta = rowMeta;
        this.request = request;
        String jsonParam = SerializationUtils.toJsonString(request);
        logger.info("[faf] bcm queryData new : {}", jsonParam);
    }

    @Override
    public Iterator<Object[]> createIterator() {
        try {
            String jsonParam = SerializationUtils.toJsonString(request);
            logger.info("[faf] bcm queryData jsonParam: {}", jsonParam);
            // The request goes over as JSON together with its model number; the result is cast
            // unchecked, so an unexpected shape fails inside the try and is rewrapped below.
            Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "fi", "bcm", "OlapDataQueryMsService", "queryData",
                    new Object[]{request.getModelNum(), jsonParam});
            // 返回结果：success 为成功标记，data 中包含维度列表 dimension 和数据行 datas
            if (!Objects.equals(Boolean.TRUE, res.get("success"))) {
                logger.info("[faf] bcm queryData fail: {}", SerializationUtils.toJsonString(res));
                throw new KDBizException(String.valueOf(res.get("message")));
            }
            Map<String, Object> data = FAFUtils.cast(res.get("data"));
            Collection<String> dimensions = FAFUtils.cast(data.get("dimension"));
            logger.info("[faf] bcm queryData success,dimensions: {}", dimensions);
            // Dimension name to its column position in each data row.
            Map<String, Integer> indexMap = new HashMap<>(dimensions.size());
            int pos = 0;
            for (String dimension : dimensions) {
                indexMap.put(dimension, pos++);
            }
            String[] fieldNames = rowMeta.getFieldNames();
            Integer[] indexs = new Integer[fieldNames.length];
            // Every field except the last is looked up by name; a field with no matching dimension
            // gets -1 and stays null in the output. For example, dimensions [Entity, Account] and
            // fields [Account, Memo, amount] give indexs [1, -1, 2], so row [E1, A1, 100] becomes
            // [A1, null, 100].
            for (int i = 0; i < fieldNames.length - 1; i++) {
                indexs[i] = indexMap.getOrDefault(fieldNames[i], -1);
            }
            // The last field always takes the column after all dimensions, so rowMeta must list
            // that field last.
            indexs[fieldNames.length - 1] = dimensions.size();

            List<List<Object>> datas = FAFUtils.cast(data.get("datas"));
            //拼装格式有序数据
            if (datas.size() < 30) {
                logger.info("[faf] bcm queryData success,res: {}", SerializationUtils.toJsonString(res));
            } else {
                logger.info("[faf] bcm queryData success,res datas size: {}", datas.size());
            }
            // All rows are already in memory; the stream only maps them as the iterator is
            // consumed.
            return datas.stream().map(inputArr -> {
                Object[] outArr = new Object[indexs.length];
                for (int idx = 0; idx < indexs.length; idx++) {
                    if (indexs[idx] >= 0) {
                        outArr[idx] = inputArr.get(indexs[idx]);
                    }
                }
                return outArr;
            }).iterator();
        } catch (Exception ex) {
            logger.info("[faf] bcm queryData Exception:", ex);
            String message = String.format(ResManager.loadKDString("合并报表数据源（%1$s）中，%2$s", "BCMCustomizedInput_0", "fi-psa-business", new Object[0]), request.getDataSourceNumber(), ex.getMessage());
            throw new KDBizException(ex,
                    new ErrorCode("bcm_querydata_1001",
                            message
                    )
            );
        }
    }

    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }
}
