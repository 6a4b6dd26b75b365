// Stand-in for the host platform: the type of a main entity (a bill, base data or other entity).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String appId = "psa";
    private String codeRule;
    private boolean sharding;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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
