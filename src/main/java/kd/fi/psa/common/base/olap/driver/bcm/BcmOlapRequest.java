/*
 * Requests to the consolidation (BCM) OLAP server: a dimension of a model by number, and the
 * members of a dimension, read from the dimension's member entity (number, storage type, by
 * dimension id; the id is looked up by number when the request lacks it).
 */
package kd.fi.psa.common.base.olap.driver.bcm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.olap.OlapServerDimMemberMetaInfo;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.common.base.olap.driver.OlapRequest;

public class BcmOlapRequest extends OlapRequest {

    public BcmOlapRequest() {
        super("bcm_dimension");
    }

    /**
     * The dimension of the model with the request's number, or null when the model has none.
     */
    public OlapServerDimemsionMetaInfo loadDimension(BcmOlapRequestParam param) {
        QFilter filter = new QFilter("model", "=", param.getModuleId()).and("number", "=", param.getDimNumber());
        return queryDimensions(filter).get(param.getDimNumber());
    }

    /**
     * The members of the request's dimension, by number.
     */
    public Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(BcmOlapRequestParam param) {
        Long dimId = param.getDimId();
        if (dimId == null) {
            OlapServerDimemsionMetaInfo dimension = loadDimension(param);
            dimId = dimension == null ? 0L : dimension.getId();
        }
        Map<String, OlapServerDimMemberMetaInfo> members = new LinkedHashMap<>();
        try (DataSet dataSet = ORM.create().queryDataSet("psa.olap.bcm.member", param.getDimensionEntityName(),
                "id,number,storagetype", new QFilter("dimension", "=", dimId).toArray())) {
            for (Row row : dataSet) {
                OlapServerDimMemberMetaInfo info = new OlapServerDimMemberMetaInfo();
                info.setId(row.getLong("id"));
                info.setNumber(row.getString("number"));
                info.setStorageType(row.getString("storagetype"));
                members.put(info.getNumber(), info);
            }
        }
        return members;
    }
}
