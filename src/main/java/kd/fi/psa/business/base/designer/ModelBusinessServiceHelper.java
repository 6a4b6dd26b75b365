/*
 * Static helpers around analysis models. They map a generated form id back to a psa_analysismodel
 * id, build filters for listing usable models and for limiting dimension values, and find the
 * period containing the same date one month ago. In form ids, the prefix picks the lookup column:
 * psa_dyn matches tablenumber and psa_dym matches tablenumberck. queryModelIdByFormId rethrows
 * every failure as a KDBizException carrying only the original message.
 */
package kd.fi.psa.business.base.designer;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.management.factory.TaskParamFactory;
import kd.fi.psa.common.base.designer.enums.DataBaseType;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;
import kd.fi.psa.common.base.util.DateUtil;

public class ModelBusinessServiceHelper {

    /**
     * 是否存在未完成的任务，当前始终返回false
     * @param modelId
     * @return
     */
    public static boolean isExistUnFinishedTask(Long modelId){
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY,null);
        queryTaskParam.setModelId(modelId);
        // 模型的待定、处理中的任务
        queryTaskParam.setTaskStatuses(Stream.of(TaskStatusEnum.TODO.getCode(),TaskStatusEnum.PROCESSING.getCode()).collect(Collectors.toList()));

        return false;
    }

    public static Long queryModelIdByFormId(String billFormId){
        try{
            Long modelId;
            // For "psa_dyn_abc_d", cutting the first four characters and the last two gives
            // "dyn_abc". That key is tried first and "dyn_abc_d" second, because some models keep
            // the suffix in their table number.
            if(billFormId.endsWith("_d")){
                //billFormId带后缀的表单id，模型有些是明细表，有些没有明细表
                String substring = billFormId.substring("psa".length()+1,billFormId.length()-2);
                modelId = queryModelIdByTableNumber(billFormId,substring);
                if(modelId == null){
                    modelId = queryModelIdByTableNumber(billFormId,substring+"_d");
                }
            }else{
                //billFormId不带后缀的主表表单
                String substring = billFormId.substring("psa".length()+1);
                modelId = queryModelIdByTableNumber(billFormId,substring);
            }

            // Thrown inside the try, so the catch rewraps it with the same message.
            if(modelId == null){
                throw new KDBizException(String.format("%s is not find.",billFormId));
            }
            return modelId;
        }catch (Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }

    public static Long queryModelIdByTableNumber(String billFormId,String tablenumberKey){
        QFilter qFilter;
        // The two prefixes differ in one letter. Any other prefix is rejected.
        if(billFormId.startsWith("psa_dyn")){
            qFilter = new QFilter("tablenumber","=",tablenumberKey);
        }else if(billFormId.startsWith("psa_dym")){
            qFilter = new QFilter("tablenumberck","=",tablenumberKey);
        }else{
            throw new KDBizException(String.format("billFormId: %s is not support.",billFormId));
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("psa_analysismodel", "id",qFilter.toArray());
        if(dynamicObject != null){
            return dynamicObject.getLong("id");
        }
        return null;
    }

    public static QFilter getAllModelQFilter(Object systemPkvalue){
        // A given system pk limits models to that system; with null, models of any enabled
        // analysis system qualify.
        QFilter filter = systemPkvalue != null ? new QFilter("analysis_system","=",systemPkvalue) : new QFilter("analysis_system.enable","=","1");
        filter.and("enable","=","1");
        // Requires the table-number column that matches the model's database type to differ from a
        // single space: tablenumber for DEFAULT, tablenumberck for ClickHouse.
        QFilter or = new QFilter("databasetype","=",DataBaseType.DEFAULT.getCode()).and("tablenumber","!="," ").
                or   (new QFilter("databasetype","=",DataBaseType.ClickHouse.getCode()).and("tablenumberck","!="," "));
        return filter.and(or);
    }

    /**
     * 维度解析限定范围
     * @param dimension
     * @return
     */
    public static QFilter getQFilterByDimension(DynamicObject dimension){
        // Null means no limit on the dimension's values. Any exception below is logged and
        // rethrown as KDBizException.
        if(dimension == null){
            return null;
        }
        try{
            String dimensiontype = dimension.getString("dimensiontype");
            if(FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)){
                String grouptype = dimension.getString("typefield");
                Object group_id = dimension.get("group_id");
                if(StringUtils.isNotEmpty(grouptype) &&  group_id != null){

                    QFilter qFilter = new QFilter(grouptype,"=",group_id);
                    //排除调整期
                    if("bd_period".equals(dimension.getString("dimensionsource_id"))){
                        qFilter = qFilter.and("isadjustperiod","=","0");
                    }
                    return qFilter;
                }else if ("psa_analysisperiod".equals(dimension.getString("dimensionsource_id"))){
                    //分析期间
                    return new QFilter("isadjust","=","0");
                }
            }else if(FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)){
                // A missing assistantsource causes an exception here, which the catch logs and
                // rethrows.
                DynamicObject assistant = dimension.getDynamicObject("assistantsource");
                return new QFilter("group","=",assistant.getPkValue());
            }
            // Other dimension types, and database dimensions matching neither branch, get no
            // filter.
            return null;
        }catch (Exception ex){
            LogFactory.getLog(ModelBusinessServiceHelper.class).error("[faf]Helper,model", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取上一个月所在期间的内码。
     * bd_period按期间类型过滤；psa_analysisperiod只取明细的非调整期间
     * @param periodEntityid
     * @param periodTypeFilter bd_period的期间类型过滤条件
     * @return
     */
    public static Object getNowPrePeriodId(String periodEntityid,QFilter periodTypeFilter) {
        if (Objects.equals("bd_period", periodEntityid)) {
            Date lastMonth = DateUtil.getDataFormat(DateUtil.getLastMonth(new Date(), 1), true);
            QFilter dateFilter = new QFilter("begindate", "<=", lastMonth).and(new QFilter("enddate", ">=", lastMonth));
            // Asks for at most one key whose begin and end dates enclose the date a month ago; the
            // loop returns the first non-null key.
            List<Object> objectList = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[]{dateFilter,periodTypeFilter}, null, 1);
            for (Object pkvalue : objectList) {
                if (pkvalue != null) {
                    return pkvalue;
                }
            }
        } else if (Objects.equals("psa_analysisperiod", periodEntityid)) {
            Date lastMonth = DateUtil.getDataFormat(DateUtil.getLastMonth(new Date(), 1), true);
            QFilter dateFilter = new QFilter("startdate", "<=", lastMonth).and(new QFilter("enddate", ">=", lastMonth));
            // Only leaf, non-adjusting analysis periods count, so a parent period spanning the
            // same date is not returned.
            QFilter qFilter = new QFilter("isleaf","=","1").and("isadjust","=","0");
            List<Object> objectList = QueryServiceHelper.queryPrimaryKeys("psa_analysisperiod", new QFilter[]{dateFilter,qFilter}, null, 1);
            for (Object pkvalue : objectList) {
                if (pkvalue != null) {
                    return pkvalue;
                }
            }
        }
        // Also returned for any other entity id and when no period covers the date.
        return null;
    }
}
