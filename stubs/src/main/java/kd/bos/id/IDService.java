// Stand-in for the host platform: the id service; it hands out the database's increasing ids.
package kd.bos.id;

import kd.bos.db.DB;

public class IDService {
    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return DB.genLongId("");
    }
}
