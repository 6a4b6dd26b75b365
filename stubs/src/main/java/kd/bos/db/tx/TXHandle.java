// Stand-in for the host platform: a transaction scope; closing the outermost scope commits, unless a
// scope was marked for rollback.
package kd.bos.db.tx;

import kd.bos.db.Database;

public class TXHandle implements AutoCloseable {
    private final Database.Transaction transaction;
    private boolean closed;

    TXHandle(Database.Transaction transaction) {
        this.transaction = transaction;
    }

    public void markRollback() {
        transaction.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            transaction.end();
        }
    }
}
