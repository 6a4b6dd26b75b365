// Stand-in for the host platform: an application's identity (its internal id and its number).
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String appId;

    public AppInfo(String id, String appId) {
        this.id = id;
        this.appId = appId;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }
}
