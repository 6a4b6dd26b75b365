// Stand-in for the host platform: an AlgoX job. fromInput and the DataSetX operations only plan the
// work; a commit runs it on a thread of its own: each output, in the order it was given, is opened,
// gets the rows of its DataSetX and is closed. Each DataSetX is computed once per commit and the
// inputs are read when the job runs. A commit runs the outputs given since the last one.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.Output;

public class JobSession {
    private static final long QUEUE_MILLIS = 100L;
    private final String name;
    private final String description;
    private final List<DataSetX> outputSets = new ArrayList<>();
    private final List<Output> outputs = new ArrayList<>();
    /** The rows of each DataSetX computed in the running commit. */
    private Map<DataSetX, List<Object[]>> computed;

    JobSession(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public DataSetX fromInput(Input... inputs) {
        return DataSetX.fromInputs(this, inputs);
    }

    synchronized void addOutput(DataSetX dataSetX, Output output) {
        outputSets.add(dataSetX);
        outputs.add(output);
    }

    List<Object[]> rowsOf(DataSetX dataSetX) {
        if (computed == null) {
            return dataSetX.compute();
        }
        List<Object[]> rows = computed.get(dataSetX);
        if (rows == null) {
            rows = dataSetX.compute();
            computed.put(dataSetX, rows);
        }
        return rows;
    }

    public void commit() {
        commit(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the job and waits for it; a job still running after the timeout gives RunningTimeoutException,
     * and a job that failed gives an AlgoException whose cause is the failure.
     */
    public void commit(long timeout, TimeUnit unit) {
        List<DataSetX> sets;
        List<Output> targets;
        synchronized (this) {
            sets = new ArrayList<>(outputSets);
            targets = new ArrayList<>(outputs);
            outputSets.clear();
            outputs.clear();
        }
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                run(sets, targets);
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "algox-" + name);
        worker.start();
        try {
            worker.join(Math.max(1L, unit.toMillis(timeout)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AlgoException("interrupted while waiting for the job " + name, e);
        }
        if (worker.isAlive()) {
            worker.interrupt();
            throw new RunningTimeoutException("the job " + name + " (" + description + ") did not end within " + timeout + " " + unit);
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new AlgoException(failure[0].getMessage(), failure[0]);
        }
    }

    /**
     * Commits on another thread and returns the job id at once; the callback hears how the job ended.
     * The job waits a moment in the queue before it runs, as a submitted job does, so its caller
     * has its id before it can end.
     */
    public String asyncCommit(long timeout, TimeUnit unit, AlgoXCallBack callBack) {
        String jobId = UUID.randomUUID().toString();
        Thread thread = new Thread(() -> {
            Exception failure = null;
            try {
                Thread.sleep(QUEUE_MILLIS);
                commit(timeout, unit);
            } catch (Exception e) {
                failure = e;
            }
            if (failure == null) {
                callBack.onFinished();
            } else {
                callBack.onFailed(failure);
            }
        }, "algox-async-" + name);
        thread.start();
        return jobId;
    }

    private void run(List<DataSetX> sets, List<Output> targets) {
        computed = new IdentityHashMap<>();
        try {
            for (int i = 0; i < sets.size(); i++) {
                List<Object[]> rows = rowsOf(sets.get(i));
                Output output = targets.get(i);
                output.open();
                for (Object[] row : rows) {
                    output.write(row.clone());
                }
                output.close();
            }
        } finally {
            computed = null;
        }
    }
}
