/*
 * Wraps a psa_indexmodelschema record and turns its dimension filter entries into the filter map
 * for an index calculation. getSchemaFilterMap parses the dimensionfilter entries on first use and
 * caches them, keyed by dimension ID in entry order. buildIndexCalcParam copies that map, swapping
 * in the request's orgs for the org dimension. For the period dimension it swaps in either a
 * start/end date pair or the requested periods. The owning model is either passed in at creation
 * or loaded lazily from indexmodel_id.
 */
package kd.fi.psa.business.base.bservice.index.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.bservice.index.IndexCalcParam;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.index.IndexModelSyncDataExecParams;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.common.base.fas.enums.IndexModelPeriodType;
import kd.fi.psa.common.data.BusinessDynamic;

/**
 * @Description IndexModelSchemaBusinessDynamic 指标模型取数方案
 * 关联指标模型，可获取方案配置的维度筛选值
 */
public class IndexModelSchemaBusinessDynamic extends BusinessDynamic {

    public static final String entityName = "psa_indexmodelschema";
    private static final long serialVersionUID = -3843510031508913803L;
    private IndexModelBusinessDynamic indexModel;
    /**
     * Filled by getSchemaFilterMap with the dimension ID, compare type and variable of each
     * matching-type filter entry.
     */
    private List<Map<String,Object>> matchs;
    /**
     * Cache of dimension ID to filter values; a null value means the schema lists the dimension
     * but supplied no value array for it.
     */
    private Map<Long, Object[]> inFilterMap;

    private IndexModelSchemaBusinessDynamic(IndexModelBusinessDynamic indexModel ,DynamicObject dynamic) {
        super(dynamic);
        this.indexModel = indexModel;
    }

    public static IndexModelSchemaBusinessDynamic create(IndexModelBusinessDynamic indexModel, Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);
        return new IndexModelSchemaBusinessDynamic(indexModel ,dynamic);
    }

    public IndexModelBusinessDynamic getIndexModel() {
        if (indexModel == null) {
            // Loaded only when no model was supplied to create, and kept for later calls.
            indexModel = IndexModelBusinessDynamic.create(getDynamic().get("indexmodel_id"));
        }
        return indexModel;
    }

    public IndexCalcParam buildIndexCalcParam(IndexModelSyncDataExecParams params) {

        IndexCalcParam indexCalcParam = new IndexCalcParam();
        IndexModelBusinessDynamic model = getIndexModel();
        Map<Long, Object[]> schemaFilterMap = getSchemaFilterMap();
        // A fresh LinkedHashMap keeps the schema's dimension order and leaves the cached schema
        // map untouched, so repeated calls with different params don't interfere.
        Map<Long, Object[]> filterMap = new LinkedHashMap<>(schemaFilterMap.size());
        Set<Map.Entry<Long, Object[]>> entries = schemaFilterMap.entrySet();
        Dimension orgField = model.getOrgField();
        Dimension periodField = model.getPeriodField();

        for (Map.Entry<Long, Object[]> entry : entries) {
            Object[] schemaFilter = entry.getValue();
            filterMap.put(entry.getKey(), schemaFilter);
            // Only dimensions that already appear in the schema filter are replaced; if the org or
            // period dimension has no filter entry, the requested orgs or periods are not applied.
            if (Objects.equals(entry.getKey(), orgField.getID())) {
                filterMap.put(entry.getKey(), params.getOrgList().toArray());
            } else if (Objects.equals(entry.getKey(), periodField.getID())) {
                // For date-type periods the value becomes a two-element array of ISO-formatted
                // local dates, start first and end second, built from the request's start and end
                // dates.
                if (IndexModelPeriodType.DATE.eq(periodField.getPeriodType())) {
                    FAFDateRange dateRange = new FAFDateRange(params.getStartDate(), params.getEndDate());
                    filterMap.put(entry.getKey(), new Object[]{dateRange.getStartLocalDate().toString(), dateRange.getEndLocalDate().toString()});
                } else {
                    filterMap.put(entry.getKey(), params.getPeriodList().toArray());
                }
            }
        }
        indexCalcParam.setParams(filterMap);
        // The comparison type is always fixed to C_00 regardless of params.
        indexCalcParam.setComparisonType(FAFComparisonEnum.C_00.getCode());
        return indexCalcParam;
    }


    private Map<Long, Object[]> getSchemaFilterMap() {
        // Parsing happens only on the first call; later calls return the cached map, so edits to
        // the entries made afterwards are not reflected.
        if (inFilterMap == null) {
            DynamicObjectCollection dimensionfilter = this.getDynamic().getDynamicObjectCollection("dimensionfilter");
            inFilterMap = new LinkedHashMap<>(dimensionfilter.size());
            matchs = new ArrayList<>(2);

            // A dimension appearing in two entries keeps its first position in the map but takes
            // the later entry's value.
            for (DynamicObject entry : dimensionfilter) {
                Dimension dimension = Dimension.create(entry.get("dimension_id"));
                String compareType = entry.getString("comparetype");
                // A matching filter must carry a variable tag: an empty tag throws, otherwise the
                // dimension maps to null and the variable goes into matchs.
                if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
                    String matchvariable = entry.getString("comparev_tag");
                    if (StringUtils.isNotEmpty(matchvariable)){
                        inFilterMap.put(dimension.getID(), null);

                        Map<String, Object> match = new HashMap<>(3);
                        match.put("dimensionid", dimension.getID());
                        match.put("comparetype", compareType);
                        match.put("variable", new Object[]{matchvariable});
                        matchs.add(match);
                    } else {
                        throw new KDBizException("IndexModelSchemaBusinessDynamic getInFilterMap erro.");
                    }
                } else {
                    if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
                        // IN filters parse the tag into value IDs; an empty result maps the
                        // dimension to null, the same as every other compare type.
                        String[] parseFEvalueIds = dimension.parseFilterValues(entry.getString("comparev_tag"));
                        if (parseFEvalueIds.length > 0) {
                            inFilterMap.put(dimension.getID(), parseFEvalueIds);
                        } else {
                            inFilterMap.put(dimension.getID(), null);
                        }
                    } else {
                        inFilterMap.put(dimension.getID(), null);
                    }
                }
            }
        }
        return inFilterMap;
    }

}
