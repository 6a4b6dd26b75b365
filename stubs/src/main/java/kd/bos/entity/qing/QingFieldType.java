// Stand-in for the host platform: the field types of chart data, each with its number.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(0), Number(2);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
