/*
 * A request to an OLAP server about the metadata of one of its models. The server keeps a model's
 * dimensions as records of its dimension entity (number, name, model), read here by the model id
 * of the request.
 */
package kd.fi.psa.common.base.olap.driver;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;

public class OlapRequest {

    private final String dimensionEntity;

    public OlapRequest(String dimensionEntity) {
        this.dimensionEntity = dimensionEntity;
    }

    /**
     * The dimensions of the request's model, by number.
     */
    public Map<String, OlapServerDimemsionMetaInfo> getAllDim(OlapRequestParam param) {
        return queryDimensions(new QFilter("model", "=", param.getModuleId()));
    }

    protected Map<String, OlapServerDimemsionMetaInfo> queryDimensions(QFilter filter) {
        Map<String, OlapServerDimemsionMetaInfo> dims = new LinkedHashMap<>();
        try (DataSet dataSet = ORM.create().queryDataSet("psa.olap.dimension", dimensionEntity, "id,number",
                filter.toArray())) {
            for (Row row : dataSet) {
                OlapServerDimemsionMetaInfo info = new OlapServerDimemsionMetaInfo();
                info.setId(row.getLong("id"));
                info.setNumber(row.getString("number"));
                dims.put(info.getNumber(), info);
            }
        }
        return dims;
    }
}
