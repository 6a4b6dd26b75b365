// Stand-in for the host platform: what a held lock was taken for.
package kd.bos.dlock;

public class DLockInfo {
    private final String desc;

    public DLockInfo(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
