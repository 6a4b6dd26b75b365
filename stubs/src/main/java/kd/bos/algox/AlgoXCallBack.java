// Stand-in for the host platform: told when an asynchronously committed AlgoX job has ended.
package kd.bos.algox;

public interface AlgoXCallBack {
    void onFinished();

    void onFailed(Exception e);
}
