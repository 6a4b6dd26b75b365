/*
 * The distributed lock of one analysis model, for one operation (its ModelLockType). Without org and
 * period it locks the whole model (key "fi/psa/m/<model id>"); with them it locks each org and
 * period of the model ("fi/psa/m/<model id>/<org>/<period>"). A whole-model lock and a lock on any
 * part of the same model exclude each other, and a blocked caller is told what the model is busy
 * with.
 */
package kd.fi.psa.common.base.bservice.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;

public final class ModelDLock {
    private final String modelKey;
    private final ModelLockType lockType;
    private final List<String> keys = new ArrayList<>();
    private final List<DLock> locks = new ArrayList<>();

    private ModelDLock(DynamicObject model, ModelLockType lockType) {
        this.modelKey = "fi/psa/m/" + model.getPkValue();
        this.lockType = lockType;
    }

    public static ModelDLock create(DynamicObject model, ModelLockType lockType) {
        return new ModelDLock(model, lockType);
    }

    /**
     * Narrows the lock to the given orgs and periods of the model.
     */
    public void setOrgAndPeriod(Collection<?> orgs, Collection<?> periods) {
        keys.clear();
        for (Object org : orgs) {
            for (Object period : periods) {
                keys.add(modelKey + "/" + org + "/" + period);
            }
        }
    }

    public void lock() throws LockException {
        List<String> lockKeys = keys.isEmpty() ? Collections.singletonList(modelKey) : keys;
        try {
            for (String key : lockKeys) {
                DLockInfo held = findHeld(key);
                DLock lock = DLock.create(key, lockType.getDesc());
                if (held != null || !lock.tryLock(1000)) {
                    throw new LockException(String.format(ResManager.loadKDString("分析模型正在%s，请稍后重试。",
                            "ModelDLock_0", "fi-psa-common"), held == null ? lockType.getDesc() : held.getDesc()));
                }
                locks.add(lock);
                held = findConflict(key);
                if (held != null) {
                    throw new LockException(String.format(ResManager.loadKDString("分析模型正在%s，请稍后重试。",
                            "ModelDLock_0", "fi-psa-common"), held.getDesc()));
                }
            }
        } catch (LockException e) {
            unlock();
            throw e;
        }
    }

    /**
     * Whether any lock on the model, whole or in part, is held now.
     */
    public boolean existLock() {
        for (String key : DLock.getAllLockInfo().keySet()) {
            if (key.equals(modelKey) || key.startsWith(modelKey + "/")) {
                return true;
            }
        }
        return false;
    }

    public void unlock() {
        for (DLock lock : locks) {
            lock.unlock();
        }
        locks.clear();
    }

    /**
     * A held lock that conflicts with the key: the whole-model lock, or, for the whole model, any
     * part of it.
     */
    private DLockInfo findHeld(String key) {
        Map<String, DLockInfo> held = DLock.getAllLockInfo();
        if (held.containsKey(key)) {
            return held.get(key);
        }
        if (held.containsKey(modelKey)) {
            return held.get(modelKey);
        }
        if (key.equals(modelKey)) {
            for (Map.Entry<String, DLockInfo> entry : held.entrySet()) {
                if (entry.getKey().startsWith(modelKey + "/")) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Once the key is held by this caller, a held lock of the other kind on the same model.
     */
    private DLockInfo findConflict(String key) {
        for (Map.Entry<String, DLockInfo> entry : DLock.getAllLockInfo().entrySet()) {
            String other = entry.getKey();
            if (key.equals(modelKey) ? other.startsWith(modelKey + "/") : other.equals(modelKey)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
