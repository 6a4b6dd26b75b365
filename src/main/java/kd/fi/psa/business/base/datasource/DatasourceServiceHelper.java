/*
 * Bridges the data source layer to the BCM OLAP driver and to the member-scope DTOs. Each load
 * method copies fields from a LoadMemberDTO into a fresh BcmOlapRequestParam and passes it to a
 * new BcmOlapRequest, so nothing is kept between calls. buildMemberFetchScope turns selected rows
 * into a DimensionFetchScope. That is the structure whose JSON toTagText writes and
 * BcmDataSource.init parses back.
 */
package kd.fi.psa.business.base.datasource;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.psa.business.base.datasource.dto.DimensionFetchScope;
import kd.fi.psa.business.base.datasource.dto.LoadMemberDTO;
import kd.fi.psa.business.base.datasource.dto.MemberScope;
import kd.fi.psa.common.base.olap.OlapServerDimMemberMetaInfo;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.common.base.olap.driver.bcm.BcmOlapRequest;
import kd.fi.psa.common.base.olap.driver.bcm.BcmOlapRequestParam;

public class DatasourceServiceHelper {

    public static OlapServerDimemsionMetaInfo loadDimension(LoadMemberDTO dto) {
        BcmOlapRequestParam requestParam = new BcmOlapRequestParam();
        // The DTO's model id is sent as the request's module id. A dimension lookup sends only the
        // model and the dimension number.
        requestParam.setModuleId(dto.getModelId());
        requestParam.setDimNumber(dto.getDimNumber());
        return new BcmOlapRequest().loadDimension(requestParam);
    }

    public static Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(LoadMemberDTO dto) {
        BcmOlapRequestParam requestParam = new BcmOlapRequestParam();
        requestParam.setModuleId(dto.getModelId());
        requestParam.setOrgViewId(dto.getOrgViewId());
        requestParam.setDimNumber(dto.getDimNumber());
        requestParam.setDimId(dto.getDimId());
        requestParam.setDimensionEntityName(dto.getDimEntityName());
        return new BcmOlapRequest().loadDimensionMembers(requestParam);
    }

    public static DimensionFetchScope buildMemberFetchScope(LoadMemberDTO dto, DynamicObjectCollection selected) {
        DimensionFetchScope scope = new DimensionFetchScope();
        scope.setDimNumber(dto.getDimNumber());
        // Each selected row becomes one MemberScope, in the same order. An empty collection still
        // yields a non-null, empty member list, because getMembers creates the list on first use.
        for (DynamicObject object : selected) {
            MemberScope memberScope = new MemberScope();
            memberScope.setId(object.getString("id"));
            memberScope.setParent(object.getString("parent"));
            memberScope.setNumber(object.getString("number"));
            memberScope.setName(object.getString("name"));
            memberScope.setScope(object.getString("scope"));
            scope.getMembers().add(memberScope);
        }
        return scope;
    }
}
