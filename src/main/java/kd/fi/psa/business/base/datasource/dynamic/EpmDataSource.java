/*
 * Exposes a data source backed by an EPM model. The model number is looked up once from epm_model,
 * using the system id in the paramsrc_tag JSON, and then cached. getAllEpmDimensionIds instead
 * passes the raw paramsrc_tag to the OLAP driver and asks it for every dimension.
 */
package kd.fi.psa.business.base.datasource.dynamic;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.OlapServerBaseMetaInfo;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.common.base.olap.driver.OlapRequestParam;
import kd.fi.psa.common.base.olap.driver.ParamBuilder;
import kd.fi.psa.common.base.olap.driver.RequestFactoryBuilder;

public class EpmDataSource extends DataSource {

    private static final long serialVersionUID = -5307642069066197967L;

    private String modelNum;


    public EpmDataSource(DynamicObject dynamicObject) {
        super(dynamicObject);
    }


    public String getModelNum() {
        // Only the first matching row is read. If there is none, a business exception is raised
        // and the next call queries again.
        if (modelNum == null) {
            Map<String, Object> settingMap = this.getParamsSettingMap();
            Object systemPkValue = settingMap.get("system");
            QFilter qFilter = new QFilter("id", "=", systemPkValue);
            try (DataSet dataSet = ORM.create().queryDataSet("EpmDataSource_orm", "epm_model",
                    "number", qFilter.toArray(), null, 1)) {
                for (Row row : dataSet) {
                    modelNum = row.getString("number");
                    return modelNum;
                }
            }
            throw new KDBizException("EpmDataSource not find modelNum");
        }
        return modelNum;
    }


    public Object getImportSystemId() {
        Map<String, Object> settingMap = getParamsSettingMap();
        return settingMap.get("system");
    }


    /**
     * Parsed anew on each call; an empty setting raises a business exception rather than returning
     * an empty map.
     */
    private Map<String, Object> getParamsSettingMap() {
        String setting = this.getDynamic().getString("paramsrc_tag");
        if (ObjectUtils.isEmpty(setting))
            throw new KDBizException("datasource setting params is empty.");
        return SerializationUtils.fromJsonString(setting, Map.class);
    }


    public Set<Long> getAllEpmDimensionIds(){

        // The data source type code is mapped to an OLAP service. A type with no matching service
        // gives an empty set, and no request is made.
        OlapFromServiceEnum olapFromServiceEnum = OlapFromServiceEnum.getEnum(this.getType().getCode());

        if(olapFromServiceEnum == null){
            return Collections.emptySet();
        }

        String setting = this.getDynamic().getString("paramsrc_tag");

        OlapRequestParam olapRequestParam = ParamBuilder.getParam(olapFromServiceEnum,setting);

        Map<String, OlapServerDimemsionMetaInfo> allDim = RequestFactoryBuilder.getAllDim(olapFromServiceEnum,param->olapRequestParam);

        // The ids of all returned dimensions are collected into a set, so a repeated id appears
        // once.
        return allDim.values().stream().map(OlapServerBaseMetaInfo::getId).collect(Collectors.toSet());

    }

    @Override
    public String getEntityNumber() {
        return OlapFromServiceEnum.EPM.getCode();
    }


}
