/*
 * Reads the auxiliary-type definitions from ai_asstacttype to list numeric flex fields with
 * prefixed keys and names, and to resolve which base entity a flex field refers to.
 */
package kd.fi.psa.business.base.datasync;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.helper.BizVoucherHelper;

/**
 * 数据同步业务处理类
 */
public class DataSyncBusinessHelper {

    /**
     * 获取辅助资料类型字段，key:字段名 value:字段名称
     */
    public static Map<String, String> getAIasstacttypeMeasureFields(){
        Map<String, String> fieldsMap=new HashMap<>(10);
        //获取辅助属性类型为数值型字段的所有字段
        QFilter qFilter=new QFilter("datatype", "in", new String[]{"3","5"});
        // Only rows whose datatype is "3" or "5" are read; rows with an empty flexfiled are
        // skipped, and a repeated key keeps the last row's name.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa_sync_query_ai_asstacttype", "ai_asstacttype", "flexfiled,name,datatype,valuesource,assistanttype", qFilter.toArray(),null)) {
            for(Row row : dataSet){
                String number=row.getString("flexfiled");
                String name=row.getString("name");
                if(StringUtils.isNotEmpty(number)){
                    fieldsMap.put(BizVoucherHelper.addPrefix(number), BizVoucherHelper.addNamePrefix(name));
                }
            }
        }
        return  fieldsMap;
    }

    /**
     * 根据辅助属性类型引用的基础资料的id
     */
    public static String getAIasstacttypeBaseEntiyIdMap(String flexfiled){
        QFilter qFilter=new QFilter("flexfiled", "=", flexfiled);
        // At most one row is read. When nothing matches, the result is "" rather than the null
        // that the row resolver gives for unknown types.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa_sync_query_ai_asstacttype", "ai_asstacttype", "datatype,valuesource", qFilter.toArray(),null,1)) {
            if(dataSet.hasNext()){
               Row row=dataSet.next();
               return getAIasstacttypeBaseEntityId(row);
            }else {
                return "";
            }
        }
    }

    /**
     * 根据数据源、来源分析值的到基础资料的id
     */
    public static String getAIasstacttypeBaseEntityId(Row row){
        String baseEntityId=null;
        String datatype=row.getString("datatype");
        // Datatype "1" uses the row's valuesource entity and "2" uses the fixed assistant-data
        // entity; any other value gives null, and a null datatype makes the switch throw a
        // NullPointerException.
        switch (datatype){
            case "1":baseEntityId=row.getString("valuesource");break;
            case "2":baseEntityId="bos_assistantdata_detail";
        }
        return baseEntityId;
    }
}
