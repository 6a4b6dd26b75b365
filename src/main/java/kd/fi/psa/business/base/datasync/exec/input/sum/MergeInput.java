/*
 * Pairs an array of detail inputs with an optional array of sum inputs; the one-argument
 * constructor leaves sumInput null, so readers of getSumInput must allow for that.
 */
package kd.fi.psa.business.base.datasync.exec.input.sum;

import kd.bos.algo.Input;

public class MergeInput {
    private Input[] detailInput;
    private Input[] sumInput;

    public MergeInput() {
    }

    public MergeInput(Input[] detailInput) {
        this.detailInput = detailInput;
    }

    public MergeInput(Input[] detailInput, Input[] sumInput) {
        this.detailInput = detailInput;
        this.sumInput = sumInput;
    }

    public Input[] getDetailInput() {
        return detailInput;
    }

    public void setDetailInput(Input[] detailInput) {
        this.detailInput = detailInput;
    }

    public Input[] getSumInput() {
        return sumInput;
    }

    public void setSumInput(Input[] sumInput) {
        this.sumInput = sumInput;
    }
}
