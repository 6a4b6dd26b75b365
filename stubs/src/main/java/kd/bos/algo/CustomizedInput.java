// Stand-in for the host platform: an input that hands over its rows itself; the engine reads
// createIterator() once per run and closes the input after.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {
    RowMeta getRowMeta();

    Iterator<Object[]> createIterator();

    void close();
}
