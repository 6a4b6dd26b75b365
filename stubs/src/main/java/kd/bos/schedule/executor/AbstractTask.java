// Stand-in for the host platform: the base of a scheduled task; the progress and data it reports are
// kept so that whoever ran it can read them.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final List<String> feedback = new ArrayList<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        feedback.add(percent + "% " + desc + (data == null ? "" : " " + data));
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        feedback.add(String.valueOf(data));
    }

    /** What the task reported, in order. */
    public List<String> getFeedback() {
        return feedback;
    }
}
