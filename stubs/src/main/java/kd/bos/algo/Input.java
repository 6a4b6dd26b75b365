// Stand-in for the host platform: a source of rows for a DataSet or an AlgoX job.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
}
