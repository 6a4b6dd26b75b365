// Stand-in for the host platform: how a combo field is shown.
package kd.bos.entity;

public enum ComboPropShowStyle {
    Title(0);

    private final int value;

    ComboPropShowStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
