// Stand-in for the host platform: who holds a lock, and for what.
package kd.bos.dlock;

public class DLockInfo {
    private final String key;
    private final String desc;
    private final String owner;

    public DLockInfo(String key, String desc, String owner) {
        this.key = key;
        this.desc = desc;
        this.owner = owner;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }

    public String getOwner() {
        return owner;
    }
}
