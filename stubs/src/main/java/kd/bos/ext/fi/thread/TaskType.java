// Stand-in for the host platform: the thread pools of the finance cloud.
package kd.bos.ext.fi.thread;

public enum TaskType {
    FAF_WORK_TASK
}
