// Stand-in for the host platform: an application's description.
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The application's number; in this stand-in the same as its id. */
    public String getAppId() {
        return id;
    }
}
