/*
 * Connects the data sync to the OLAP servers (the EPM and BCM cubes) and checks the OLAP
 * extractions of a run: a schema reading a cube must map the model's org and period, since the
 * cube is read by their members; and a cube is read by period only, so a run by date leaves such
 * schemas out (with a tip for the user).
 */
package kd.fi.psa.common.base.olap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.dto.OlapDataExtractingDTO;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.enums.TimeTypeEnum;

public class KdOlapServerHelper {

    /**
     * A connection (not yet opened) to the cube of the service's model with the given number.
     */
    public static OlapConnection getOlapConnection(String catalog, OlapFromServiceEnum service) {
        return new OlapConnection(catalog);
    }

    /**
     * "" when every enabled schema of the model that reads a cube maps the model's org and period
     * dimensions; otherwise the names of the schemas that do not.
     */
    public static String validateSyncSchemaInTypeOfEpmOrBcm(long modelId) {
        QFilter filter = new QFilter("analysismodel", "=", modelId).and("enable", "=", "1");
        List<String> invalid = new ArrayList<>();
        DynamicObject model = null;
        for (DynamicObject row : QueryServiceHelper.query("psa_syncdataschema", "id", filter.toArray())) {
            DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(row.get("id"), "psa_syncdataschema");
            if (!isOlap(schema.getDynamicObject("datasource"))) {
                continue;
            }
            if (model == null) {
                model = schema.getDynamicObject("analysismodel");
            }
            Set<Object> mapped = new HashSet<>();
            for (DynamicObject entry : schema.getDynamicObjectCollection("dimensionmapentry")) {
                mapped.add(entry.get("dimension_id"));
            }
            for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
                String necessity = entry.getString("necessity_dim");
                if (("0".equals(necessity) || "1".equals(necessity)) && !mapped.contains(entry.get("dimension_id"))) {
                    invalid.add(schema.getString("name"));
                    break;
                }
            }
        }
        if (invalid.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("取数方案“%s”未设置组织和期间维度的取值。", "KdOlapServerHelper_0",
                "fi-psa-business", new Object[0]), String.join("、", invalid));
    }

    /**
     * A tip when the run is by date and some of the schemas (rows of id and
     * datasource.datasource_type) read a cube; "" otherwise.
     */
    public static String checkValidateOlapQuery(DataExtractingDTO dto, DynamicObjectCollection schemas) {
        if (!Objects.equals(TimeTypeEnum.DATE.getCode(), dto.getTimeType())) {
            return "";
        }
        for (DynamicObject schema : schemas) {
            String type = schema.getString("datasource.datasource_type");
            if (DataSourceTypeEnum.EPM.getCode().equals(type) || DataSourceTypeEnum.BCM.getCode().equals(type)) {
                return ResManager.loadKDString("按日期取数时，不提取EPM、BCM数据源的取数方案。", "KdOlapServerHelper_1",
                        "fi-psa-business", new Object[0]);
            }
        }
        return "";
    }

    /**
     * Whether the extraction reads anything: not in a run by date, and only when the selected orgs
     * and periods have members to read.
     */
    public static boolean checkExtractingOlapData(OlapDataExtractingDTO extractingDTO, DataExtractingDTO dto) {
        if (dto != null && Objects.equals(TimeTypeEnum.DATE.getCode(), dto.getTimeType())) {
            return false;
        }
        if (extractingDTO.getOrgDim() == null || extractingDTO.getPeriodDim() == null) {
            return false;
        }
        return extractingDTO.getExtractingValues().values().stream().noneMatch(Set::isEmpty);
    }

    private static boolean isOlap(DynamicObject source) {
        String type = source.getString("datasource_type");
        return DataSourceTypeEnum.EPM.getCode().equals(type)
                || DataSourceTypeEnum.BCM.getCode().equals(type) && !source.getBoolean("synctype");
    }
}
