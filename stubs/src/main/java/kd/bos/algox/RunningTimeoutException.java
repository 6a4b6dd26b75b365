// Stand-in for the host platform: an AlgoX job did not end within its timeout.
package kd.bos.algox;

import kd.bos.algo.AlgoException;

public class RunningTimeoutException extends AlgoException {
    private static final long serialVersionUID = 1L;

    public RunningTimeoutException(String message) {
        super(message);
    }
}
