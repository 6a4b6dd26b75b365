// Stand-in for the host platform: application metadata by app number; each app gets one internal id.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appNumber) {
        return APPS.computeIfAbsent(appNumber, number -> new AppInfo(Long.toString(DB.genGlobalLongId(), 36).toUpperCase(), number));
    }
}
