/*
 * Reads what a sync needs from an entity's metadata.
 */
package kd.fi.psa.common.base.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FlexProp;
import kd.fi.psa.common.base.common.FAFUtils;

public class EntityMetaHelper {

    /**
     * The prefixes of the fields that carry the entity's flex (auxiliary) properties: each flex
     * field's path followed by "_", as in "assgrp_f0001".
     */
    public static List<String> matchFlexProperty(String entityNumber) {
        List<String> prefixes = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values()) {
            if (property instanceof FlexProp) {
                prefixes.add(FAFUtils.getPathPropertyName(property).getKey() + "_");
            }
        }
        return prefixes;
    }
}
