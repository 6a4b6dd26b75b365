// Stand-in for the host platform: where an AlgoX job writes a DataSetX's rows: open(), then
// write(values) for each row, then close().
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {
    void open();

    void write(Object[] values);

    void close();
}
