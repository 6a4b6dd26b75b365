// Stand-in for the host platform: receives the rows that an AlgoX function emits.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
