// Stand-in for the host platform: opens transaction scopes on the embedded database.
package kd.bos.db.tx;

import kd.bos.db.Database;

public class TX {
    /** Joins the thread's transaction, or begins one. */
    public static TXHandle required() {
        return new TXHandle(Database.begin(false));
    }

    /** Begins a transaction of its own, whatever the thread already has. */
    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin(true));
    }
}
