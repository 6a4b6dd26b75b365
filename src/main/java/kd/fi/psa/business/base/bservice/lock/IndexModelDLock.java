/*
 * Wraps the platform distributed lock for one index model, keyed by the model's table number.
 * Callers create an instance per operation, call tryLock before the work and unlock afterwards.
 * validLock only checks whether someone currently holds the model's key. Acquired locks are kept
 * in lockList so that unlock can release them, and the lock type's description is stored with the
 * lock so that blocked callers can be told what the model is busy with.
 */
package kd.fi.psa.business.base.bservice.lock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.LockException;

public final class IndexModelDLock {

    private static final Log logger = LogFactory.getLog(IndexModelDLock.class);

    private final IndexModelBusinessDynamic indexModel;

    private final IndexModelLockType lockType;

    private final List<DLock> lockList;

    private IndexModelDLock(IndexModelBusinessDynamic indexModel, IndexModelLockType lockType) {
        this.indexModel = indexModel;
        this.lockType = lockType;
        this.lockList = new ArrayList<>();
    }

    public static IndexModelDLock create(IndexModelBusinessDynamic indexModel, IndexModelLockType lockType) {
        return new IndexModelDLock(indexModel, lockType);
    }

    private String buildLockKey() {
        // Every lock type shares this key, so a save and a data fetch on the same model contend
        // for one lock.
        return String.format("fi/psa/im/%s", indexModel.getTableNumber());
    }


    private String buidlTip(DLockInfo lockByModel) {
        // When no lock info is found, the message is filled with an empty description.
        String lockDesc = "";
        if(lockByModel != null) {
            lockDesc = lockByModel.getDesc();
        }
        return String.format(ResManager.loadKDString("指标模型正在%s，请稍后重试。",
                "IndexModelDLock_0", "fi-psa-business", new Object[0]),
                lockDesc);
    }


    /**
     * With equals true this is a direct lookup of the exact key; otherwise it returns the first
     * lock whose key starts with searchKey, skipping the exact key itself.
     */
    private DLockInfo findLockByModel(String searchKey, boolean equals) {
        Map<String, DLockInfo> allLockInfo = DLock.getAllLockInfo();
        if(equals) {
            return allLockInfo.get(searchKey);
        }

        Set<Map.Entry<String, DLockInfo>> entries = allLockInfo.entrySet();
        for (Map.Entry<String, DLockInfo> entry : entries) {
            final String key = entry.getKey();
            if (key.equals(searchKey)) {
                // 是同一个锁，跳过
            } else if (key.startsWith(searchKey)) {
                // 任意以该模型作为开头锁都阻止该模型的锁住
                return entry.getValue();
            }
        }

        return null;
    }


    public boolean tryLock() throws LockException {
        final String lockKey = buildLockKey();
        DLock dLock = DLock.create(lockKey, lockType.getDesc());
        if(dLock.tryLock(1000)) {
            lockList.add(dLock);
            return true;
        } else {

            // On failure the holder's description is looked up to explain the wait; if the holder
            // has released in the meantime, a generic message is thrown instead.
            DLockInfo lockByModel = findLockByModel(lockKey, true);
            if (lockByModel != null) {
                throw new LockException(buidlTip(lockByModel));
            }

            throw new LockException(ResManager.loadKDString("未获取到指标模型的分布式锁，请稍后重试。",
                    "IndexModelDLock_1", "fi-psa-business", new Object[0]));
        }
    }


    public void validLock() throws LockException {
        final String lockKey = buildLockKey();
        // 查找当前模型下的分布式锁是否已存在
        DLockInfo lockByModel = findLockByModel(lockKey, true);

        // 当前模型上的分布式锁已存在，抛出异常
        if(lockByModel != null) {

            throw new LockException(buidlTip(lockByModel));
        }
    }


    public void unlock() {
        if(!lockList.isEmpty()) {
            Iterator<DLock> iterator = lockList.iterator();
            while(iterator.hasNext()) {
                DLock dLock = iterator.next();
                // Each release failure is logged on its own, so one failed unlock does not stop
                // the remaining locks from being released.
                try{
                    dLock.unlock();
                } catch (Exception ex) {
                    logger.error("psa.exception.indexmodel.unlock", ex);
                }
            }
        }
    }
}
