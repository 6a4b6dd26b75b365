// Stand-in for the host platform: the distributed lock, here held in process. A key is held by one
// lock at a time, whatever thread takes or releases it (a lock taken on one thread may be released
// on another); the lock that holds a key may take it again.
package kd.bos.dlock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Map<String, DLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, DLockInfo> HELD = new ConcurrentHashMap<>();

    private final String key;
    private final String desc;

    private DLock(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc);
    }

    /** Every key that is held now, with who holds it. */
    public static Map<String, DLockInfo> getAllLockInfo() {
        return new LinkedHashMap<>(HELD);
    }

    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (LOCKS.putIfAbsent(key, this) != null && LOCKS.get(key) != this) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        HELD.put(key, new DLockInfo(desc));
        return true;
    }

    public void unlock() {
        if (LOCKS.remove(key, this)) {
            HELD.remove(key);
        }
    }
}
