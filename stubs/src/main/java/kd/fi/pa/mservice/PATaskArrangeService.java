// Stand-in for the task-arrangement service of application fi/pa: it keeps every notice it gets
// about an arranged node's task, in the order they came.
package kd.fi.pa.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PATaskArrangeService {
    private static final List<List<Object>> NOTICES = Collections.synchronizedList(new ArrayList<>());

    /** The notices received so far: the method's name, then its arguments. */
    public static List<List<Object>> received() {
        synchronized (NOTICES) {
            return new ArrayList<>(NOTICES);
        }
    }

    public void taskSuccess(Long nodeLogId, Long requestId, String batchNo) {
        NOTICES.add(Arrays.asList("taskSuccess", nodeLogId, requestId, batchNo));
    }

    public void taskFail(Long nodeLogId, Long requestId, String errMessage, Boolean endSubTask) {
        NOTICES.add(Arrays.asList("taskFail", nodeLogId, requestId, errMessage, endSubTask));
    }

    public void subTaskNotify(Long nodeLogId, Long requestId) {
        NOTICES.add(Arrays.asList("subTaskNotify", nodeLogId, requestId));
    }

    public void taskPending(Long nodeLogId, String errMessage) {
        NOTICES.add(Arrays.asList("taskPending", nodeLogId, errMessage));
    }
}
