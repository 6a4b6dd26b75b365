/*
 * Keeps the progress of background runs by request id, for the page that started a run to read.
 * A report is merged into what the run has reported before: the task count and progress replace
 * the former ones when set, step messages add up, and a message or error message replaces the
 * former one.
 */
package kd.fi.psa.business.base.bservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecuteCache {
    private static final Map<String, ExcuteCacheInfo> CACHE = new ConcurrentHashMap<>();

    public static void save(String requestId, ExcuteCacheInfo report) {
        CACHE.merge(requestId, report, (info, next) -> {
            if (next.getTaskCount() > 0) {
                info.setTaskCount(next.getTaskCount());
            }
            if (next.getProgress() > 0) {
                info.setProgress(next.getProgress());
            }
            next.getSuccesses().forEach(info::addSuccess);
            if (next.getMessage() != null) {
                info.setMessage(next.getMessage());
            }
            if (next.getErroMessage() != null) {
                info.setErroMessage(next.getErroMessage());
            }
            return info;
        });
    }

    public static ExcuteCacheInfo get(String requestId) {
        return CACHE.get(requestId);
    }

    public static void remove(String requestId) {
        CACHE.remove(requestId);
    }
}
