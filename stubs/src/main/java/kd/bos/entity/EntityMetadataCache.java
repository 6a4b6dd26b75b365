// Stand-in for the host platform: entity metadata, read from the plain metadata files
// "metadata/<entity>.json" on the classpath (or registered at run time), each entity's tables created
// on the embedded database when it is first used.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.OrmStore;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    /** The entities whose tables have been created. */
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null || !READY.contains(entityName)) {
            // Another thread waits here until the tables exist; the creating thread itself may
            // meet the type again (a reference to its own entity) while they are made.
            synchronized (TYPES) {
                type = TYPES.get(entityName);
                if (type == null) {
                    type = read(entityName);
                    TYPES.put(entityName, type);
                    OrmStore.createTables(type);
                    READY.add(entityName);
                }
            }
        }
        return type;
    }

    /** Registers metadata designed at run time, creating or extending its tables. */
    public static void register(MainEntityType type) {
        synchronized (TYPES) {
            TYPES.put(type.getName(), type);
            OrmStore.createTables(type);
            READY.add(type.getName());
        }
    }

    /** Removes metadata registered at run time and drops its tables. */
    public static void remove(String entityName) {
        synchronized (TYPES) {
            MainEntityType type = TYPES.remove(entityName);
            READY.remove(entityName);
            if (type != null) {
                OrmStore.dropTables(type);
            }
        }
    }

    public static boolean exists(String entityName) {
        return TYPES.containsKey(entityName)
                || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityName + ".json") != null;
    }

    private static MainEntityType read(String entityName) {
        JsonNode root;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new KDBizException("实体" + entityName + "的元数据不存在");
            }
            root = new ObjectMapper().readTree(in);
        } catch (IOException e) {
            throw new KDBizException("实体" + entityName + "的元数据无法读取：" + e.getMessage());
        }
        return parse(root);
    }

    /** Entity metadata in the format of the metadata files. */
    public static MainEntityType parse(JsonNode root) {
        String entityName = root.path("name").asText();
        String kind = root.path("kind").asText("entity");
        MainEntityType type = "basedata".equals(kind) ? new BasedataEntityType(entityName) : new MainEntityType(entityName);
        type.setAlias(root.path("table").asText("t_" + entityName));
        type.setDisplayName(new LocaleString(root.path("caption").asText(entityName)));
        type.setSharding(root.path("sharding").asBoolean(false));
        if (root.has("codeRule")) {
            type.setCodeRule(root.get("codeRule").asText());
        }
        if (type instanceof BasedataEntityType && root.has("nameProperty")) {
            ((BasedataEntityType) type).setNameProperty(root.get("nameProperty").asText());
        }
        addPrimaryKey(type, "fid");
        if ("text".equals(root.path("keyType").asText())) {
            // An entity keyed by its number (as the platform's entity objects are).
            type.getPrimaryKey().setPropertyType(String.class);
        }
        addFields(type, root.path("fields"));
        Iterator<Map.Entry<String, JsonNode>> entries = root.path("entries").fields();
        while (entries.hasNext()) {
            Map.Entry<String, JsonNode> entry = entries.next();
            EntityType itemType = new EntityType(entry.getKey());
            itemType.setAlias(entry.getValue().path("table").asText(type.getAlias() + "_" + entry.getKey()));
            itemType.setParent(type);
            addPrimaryKey(itemType, "fentryid");
            DynamicProperty seq = itemType.registerSimpleProperty("seq", Integer.class);
            seq.setAlias("fseq");
            addFields(itemType, entry.getValue().path("fields"));
            EntryProp entryProp = new EntryProp();
            entryProp.setName(entry.getKey());
            entryProp.setItemType(itemType);
            type.addProperty(entryProp);
        }
        return type;
    }

    private static void addPrimaryKey(DynamicObjectType type, String column) {
        DynamicProperty id = new DynamicProperty("id", Long.class);
        id.setAlias(column);
        id.setPrimaryKey(true);
        type.addProperty(id);
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode spec = field.getValue();
            String fieldType = spec.isTextual() ? spec.asText() : spec.path("type").asText();
            DynamicProperty property = type.addProperty(createProperty(type, field.getKey(), fieldType, spec.path("entity").asText(null)));
            if (property instanceof FlexProp) {
                ((FlexProp) property).setFlexTypeId(spec.path("flexType").asInt());
            }
            if (property instanceof ItemClassProp) {
                ((ItemClassProp) property).setTypePropName(spec.path("typeField").asText());
            }
        }
    }

    /** A property of one of the field types of the metadata files; its column is "f" + name. */
    public static DynamicProperty createProperty(DynamicObjectType owner, String name, String fieldType, String refEntity) {
        DynamicProperty property;
        switch (fieldType) {
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(refEntity);
                property = basedata;
                break;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(refEntity);
                EntityType rowType = new EntityType(name);
                rowType.setAlias(owner.getAlias() + "_" + name);
                rowType.setParent(owner);
                addPrimaryKey(rowType, "fpkid");
                BasedataProp target = new BasedataProp();
                target.setName("fbasedataid");
                target.setAlias("fbasedataid");
                target.setBaseEntityId(refEntity);
                rowType.addProperty(target);
                mul.setItemType(rowType);
                property = mul;
                break;
            case "combo":
                property = new ComboProp();
                break;
            case "flex":
                property = new FlexProp();
                break;
            case "itemclass":
                property = new ItemClassProp();
                break;
            default:
                property = new DynamicProperty();
                property.setPropertyType(javaType(fieldType));
        }
        property.setName(name);
        if (!(property instanceof DynamicCollectionProperty)) {
            property.setAlias("f" + name);
        }
        return property;
    }

    private static Class<?> javaType(String fieldType) {
        switch (fieldType) {
            case "text":
                return String.class;
            case "long":
                return Long.class;
            case "integer":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return java.sql.Date.class;
            case "datetime":
                return Date.class;
            default:
                throw new IllegalArgumentException("unknown field type " + fieldType);
        }
    }
}
