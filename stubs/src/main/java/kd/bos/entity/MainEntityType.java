// Stand-in for the host platform: the type of a main entity (a bill, base data or other entity).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private final String appId = "psa";
    private String codeRule;
    private boolean sharding;

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity by its name and each of its entries by the entry's name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                entities.put(property.getName(), (EntityType) ((EntryProp) property).getItemType());
            }
        }
        return entities;
    }

    public String getAppId() {
        return appId;
    }

    /** The prefix of the bill numbers that the coding rule gives this entity; null when it has no rule. */
    public String getCodeRule() {
        return codeRule;
    }

    public void setCodeRule(String codeRule) {
        this.codeRule = codeRule;
    }

    /** Whether the entity's table is split into shards ("sharding" in its metadata file). */
    public boolean isSharding() {
        return sharding;
    }

    public void setSharding(boolean sharding) {
        this.sharding = sharding;
    }
}
