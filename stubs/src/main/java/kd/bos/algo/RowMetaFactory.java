// Stand-in for the host platform: makes a RowMeta from field names and types.
package kd.bos.algo;

public class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        return new RowMeta(names, types);
    }
}
