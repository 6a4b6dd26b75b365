// Stand-in for the host platform: the distributed lock, here held in process. A key is held by one
// lock at a time; the thread that holds it may take it again.
package kd.bos.dlock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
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
        ReentrantLock lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        try {
            if (!lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        HELD.put(key, new DLockInfo(desc));
        return true;
    }

    public void unlock() {
        ReentrantLock lock = LOCKS.get(key);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
            if (!lock.isLocked()) {
                HELD.remove(key);
            }
        }
    }
}
