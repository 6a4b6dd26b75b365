package kd.fi.psa.business.base.bservice.limit;

/**
 * description: 限制参数常量类
 *
 */
public class LimitParamConstant {

    /**
     * 每日可获取数据模型数
     */
    public static final String GETVALUE_MODEL_SYSDAYA_COUNT = "getvmodel_limitsize";

    /**
     * 数据取值输入参数限制 批数量
     */
    public static final String SYNC_DATA_INPUT_BATCH_SIZE = "syncdata_input_batchsize";

}
