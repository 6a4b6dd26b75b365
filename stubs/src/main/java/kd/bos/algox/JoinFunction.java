// Stand-in for the host platform: merges a left and a right row of a join into one row laid out as
// getResultRowMeta(); the side without a match is null.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class JoinFunction implements Serializable {
    private static final long serialVersionUID = 1L;
    private RowMeta leftSourceRowMeta;
    private RowMeta rightSourceRowMeta;

    public abstract RowX join(RowX left, RowX right);

    public abstract RowMeta getResultRowMeta();

    public void setLeftSourceRowMeta(RowMeta leftSourceRowMeta) {
        this.leftSourceRowMeta = leftSourceRowMeta;
    }

    public RowMeta getRightSourceRowMeta() {
        return rightSourceRowMeta;
    }

    public void setRightSourceRowMeta(RowMeta rightSourceRowMeta) {
        this.rightSourceRowMeta = rightSourceRowMeta;
    }
}
