/*
 * Reads a BCM data source record and turns its per-dimension member selections into API filters.
 * The constructor parses the filter entries at once and keeps Scenario members apart from the
 * other dimensions' fetch scopes. getFilters groups those scopes into BcmApiFilter objects on its
 * first call and caches them. The model number and the enabled dimension list come from queries
 * keyed by the system id stored in the paramsrc_tag JSON.
 */
package kd.fi.psa.business.base.datasource.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.datasource.dto.DimensionFetchScope;
import kd.fi.psa.business.base.datasource.dto.MemberScope;
import kd.fi.psa.business.base.datasync.exec.input.bcm.BcmApiFilter;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

public class BcmDataSource extends DataSource {

    private static final long serialVersionUID = -4879621848977277880L;

    private String modelNum;
    //取数选择的维度成员
    private final List<DimensionFetchScope> fetchScopes = new ArrayList<>();
    private List<BcmApiFilter> filters;

    /**
     * Filled only by init when synctype is true; getScenarioMembers depends on it.
     */
    private List<MemberScope> scenarios;

    public BcmDataSource(DynamicObject dynamicObject) {
        super(dynamicObject);
        this.init();
    }

    private void init() {
        boolean synctype = this.getDynamic().getBoolean("synctype");
        // Entries are read only when synctype is true; otherwise the object holds no fetch scopes
        // and no scenarios.
        if (synctype) {

            DynamicObjectCollection entryentity = this.getDynamic().getDynamicObjectCollection("entryentityfilterapi");

            for (DynamicObject dynamic : entryentity) {

                String textfilterTag = dynamic.getString("textfilter_tag");

                String dimNumber = dynamic.getString("bcmdimension.number");

                // The Scenario row is parsed even when its tag is empty. Its members replace those
                // of any earlier Scenario row, so a later duplicate row wins.
                if ("Scenario".equals(dimNumber)) {
                    DimensionFetchScope scope = SerializationUtils.fromJsonString(textfilterTag, DimensionFetchScope.class);
                    this.scenarios = scope == null ? null : scope.getMembers();
                    continue;
                }


                // Other dimensions with an empty tag are skipped. The dimension number from the
                // entry row overwrites whatever number the JSON carried.
                if (StringUtils.isNotEmpty(textfilterTag)) {
                    DimensionFetchScope scope = SerializationUtils.fromJsonString(textfilterTag, DimensionFetchScope.class);
                    scope.setDimNumber(dimNumber);
                    this.fetchScopes.add(scope);
                }
            }


            // A synced source must name at least one scenario member; otherwise construction fails
            // with a message that includes the data source number.
            if (scenarios == null || scenarios.isEmpty())
                throw new KDBizException(String.format(ResManager.loadKDString("请输入数据源（%s）的情景维度取数范围。",
                        "BcmDataSource_0", "fi-psa-business", new Object[0]), this.getDynamic().getString("number")));


        }
    }

    @Override
    public String getEntityNumber() {
        return OlapFromServiceEnum.BCM.getCode();
    }

    public String getModelNum() {
        // Queries bcm_model by the system id with a row limit of one and returns the first number
        // found. If no row matches, a business exception is thrown and nothing is cached, so the
        // next call queries again.
        if (this.modelNum == null) {
            Map<String, Object> settingMap = getParamsSettingMap();
            Object systemPkValue = settingMap.get("system");
            QFilter qFilter = new QFilter("id", "=", systemPkValue);
            try (DataSet dataSet = ORM.create().queryDataSet("BcmDataSource_orm", "bcm_model",
                    "number", qFilter.toArray(), null, 1)) {
                for (Row row : dataSet) {
                    this.modelNum = row.getString("number");
                    return this.modelNum;
                }
            }
            throw new KDBizException("BcmDataSource not find modelNum");
        }

        return this.modelNum;
    }


    public Object getImportSystemId() {
        Map<String, Object> settingMap = getParamsSettingMap();
        return settingMap.get("system");
    }


    /**
     * Parses the paramsrc_tag JSON on every call; both the model lookup and getImportSystemId read
     * its system entry. An empty setting raises a business exception.
     */
    private Map<String, Object> getParamsSettingMap() {
        String setting = this.getDynamic().getString("paramsrc_tag");
        if (ObjectUtils.isEmpty(setting))
            throw new KDBizException("datasource setting params is empty.");
        return SerializationUtils.fromJsonString(setting, Map.class);
    }


    /*获取导入系统中所有启用的维度*/
    public List<String> getAllSourceDimensions() {
        // Returns only dimensions of the same system id whose enable flag equals the string 1.
        QFilter qfilter = new QFilter("model", "=", getImportSystemId());
        qfilter = qfilter.and("enable", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa.datasource.bcm", "bcm_dimension", "number", qfilter.toArray(), null)) {
            List<String> list = new ArrayList<>(10);
            for (Row row : dataSet) {
                String number = row.getString("number");
                list.add(number);
            }
            return list;
        }
    }

    public List<String> getScenarioMembers() {
        return this.scenarios.stream().map(MemberScope::getNumber).collect(Collectors.toList());
    }

    public List<BcmApiFilter> getFilters() {
        if (this.filters == null)
            this.generatorFilters();
        return this.filters;
    }

    private void generatorFilters() {
        //按照维度+范围进行聚合
        Map<String, BcmApiFilter> filterMap = new HashMap<>();
        for (DimensionFetchScope fetchScope : this.fetchScopes) {
            String dimNumber = fetchScope.getDimNumber();
            List<MemberScope> members = fetchScope.getMembers();
            for (MemberScope member : members) {
                String scope = member.getScope();
                String number = member.getNumber(); //用成员编码

                // Members are grouped by dimension number and scope joined with an underscore. For
                // example, Entity members A and B with scope s1 and member C with scope s2 give
                // two filters: Entity_s1 holding A and B, and Entity_s2 holding C. Member numbers,
                // not ids, go into the values.
                String key = dimNumber + "_" + scope;
                BcmApiFilter filter = filterMap.get(key);
                if (filter == null) {
                    BcmApiFilter newFilter = new BcmApiFilter(dimNumber, scope);
                    newFilter.getVal().add(number);
                    filterMap.put(key, newFilter);
                } else
                    filter.getVal().add(number);

            }
        }
        // Filter order follows HashMap iteration, not the order of the entries.
        this.filters = new ArrayList<>(filterMap.values());
    }

}
