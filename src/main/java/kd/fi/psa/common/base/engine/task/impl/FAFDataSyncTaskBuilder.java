/*
 * Builds the settings of a sync task from its schema (psa_syncdataschema): the mapping
 * relationships of the dimensions whose value is taken through one.
 */
package kd.fi.psa.common.base.engine.task.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.dto.MappingRelationShipDTO;

public class FAFDataSyncTaskBuilder {

    /**
     * Dimension select type of a dimension taken through a mapping relationship.
     */
    private static final String SELECT_TYPE_MAPPING = "2";

    /**
     * The mapping relationships of the schema's dimensions of select type mapping, each writing
     * the entry's dimension from the relationship's source dimensions.
     */
    public static List<MappingRelationShipDTO> buildMappingRelationShip(long schemeId) {
        List<MappingRelationShipDTO> list = new ArrayList<>();
        DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "psa_syncdataschema");
        if (schema == null) {
            return list;
        }
        for (DynamicObject entry : schema.getDynamicObjectCollection("dimensionmapentry")) {
            DynamicObject relationShip = entry.getDynamicObject("mappingrelationship");
            if (!SELECT_TYPE_MAPPING.equals(entry.getString("dimensionselecttype")) || relationShip == null) {
                continue;
            }
            MappingRelationShipDTO dto = new MappingRelationShipDTO();
            dto.setTargetField(entry.getString("dimension.number"));
            for (DynamicObject sourceDim : relationShip.getDynamicObjectCollection("sourcedim")) {
                dto.getSourceFields().add(sourceDim.getString("fbasedataid.number"));
            }
            for (DynamicObject row : relationShip.getDynamicObjectCollection("entryentity")) {
                dto.getValueMap().put(row.getString("sourcevalue"), row.getString("targetvalue"));
            }
            list.add(dto);
        }
        return list;
    }
}
