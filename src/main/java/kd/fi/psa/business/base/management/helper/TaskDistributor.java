/*
 * Hands registered tasks on to whatever runs them once a task operation asks for it. Every
 * processor of the task service answers false to isTriggerDistribute, and no runner in this
 * application takes tasks from the task service (the callers run their own work and only report to
 * it), so there is nothing to hand on and a trigger does nothing.
 */
package kd.fi.psa.business.base.management.helper;

public class TaskDistributor {

    private static final TaskDistributor instance = new TaskDistributor();

    private TaskDistributor() {
    }

    public static TaskDistributor getInstance() {
        return instance;
    }

    public void triggerTaskDistribute() {
    }
}
