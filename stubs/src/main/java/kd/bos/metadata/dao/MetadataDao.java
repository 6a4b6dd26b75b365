// Stand-in for the host platform: the store of designed metadata. Saving an entity registers it in
// EntityMetadataCache and creates its table (t_<entity>, column per field) with its indexes on the
// embedded database. Deleting drops both.
package kd.bos.metadata.dao;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /** Whether metadata with the number exists (designed here, or of a metadata file). */
    public static boolean checkNumber(String number) {
        return number != null && EntityMetadataCache.exists(number);
    }

    /** The id of the metadata with the number; in this stand-in an entity's id is its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return checkNumber(number) ? number : null;
    }

    /**
     * Saves the entity (its layouts are not kept): registers the entity type and creates (or extends) its table
     * and indexes. Returns whether the table change was left to a background task; here it never is.
     */
    public static boolean save(EntityMetadata entity, FormMetadata form, FormMetadata list) {
        MainEntityType type = new MainEntityType(entity.getKey());
        type.setAlias("t_" + entity.getKey());
        type.setDisplayName(entity.getName());
        type.setDBRouteKey(entity.getDbRouteKey());
        DynamicProperty id = new DynamicProperty("id", Long.class);
        id.setAlias("fid");
        id.setPrimaryKey(true);
        type.addProperty(id);
        for (Field<?> field : entity.getFields()) {
            DynamicProperty property = EntityMetadataCache.createProperty(type, field.getKey(), field.getFieldType(), field.getRefEntity());
            property.setAlias(field.getFieldName());
            property.setDisplayName(field.getName());
            type.addProperty(property);
        }
        EntityMetadataCache.register(type);
        for (Map.Entry<String, List<String>> index : entity.getIndexes().entrySet()) {
            Database.execute("create index if not exists idx_" + type.getAlias() + "_" + index.getKey().replaceAll("\\W", "")
                    + " on " + type.getAlias() + " (" + String.join(", ", index.getValue()) + ")");
        }
        return false;
    }

    /** Deletes the entity's metadata and drops its table. */
    public static void delete(String number) {
        EntityMetadataCache.remove(number);
    }
}
