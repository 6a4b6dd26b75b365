// Stand-in for the host platform: how long a cached DataSet is kept (default 20 minutes).
package kd.bos.algo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class CacheHint implements Serializable {
    private static final long serialVersionUID = 1L;
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(20);

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    long getTimeoutMillis() {
        return timeoutMillis;
    }
}
