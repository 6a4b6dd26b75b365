/*
 * The progress of a background run as its steps report it to ExecuteCache: the number of tasks,
 * a progress percentage, the messages of finished steps, a closing message and an error message.
 * Each report carries only what it sets.
 */
package kd.fi.psa.business.base.bservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExcuteCacheInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int taskCount;
    private int progress;
    private List<String> successes = new ArrayList<>();
    private String message;
    private String erroMessage;

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public void addSuccess(String success) {
        this.successes.add(success);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErroMessage() {
        return erroMessage;
    }

    public void setErroMessage(String erroMessage) {
        this.erroMessage = erroMessage;
    }
}
