// Stand-in for the host platform: the AlgoX job engine, which here runs the jobs in-process.
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name, name);
    }

    public static JobSession createSession(String name, String description) {
        return new JobSession(name, description);
    }
}
