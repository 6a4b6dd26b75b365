/*
 * Creates threads that run with the RequestContext of whichever thread constructed the factory;
 * the context is captured once, in the field initializer. Each new thread sets that context before
 * running r and sets it to null afterwards, even if r throws. In a pool, r is the worker loop, so
 * every job on that thread sees the same captured context.
 */
package kd.fi.psa.business.base.industry;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import kd.bos.context.RequestContext;

import org.jetbrains.annotations.NotNull;

public class ContextAwareThreadFactory implements ThreadFactory {

    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    private final RequestContext parentContext = RequestContext.get(); // 捕获创建时的主线程上下文

    @Override
    public Thread newThread(@NotNull Runnable r) {
        // 包装原始任务，注入父线程上下文
        return defaultFactory.newThread(() -> {
            // 子线程执行前设置上下文
            if (parentContext != null) {
                RequestContext.set(parentContext);
            }
            try {
                r.run();
            } finally {
                // 清理上下文避免内存泄漏
                RequestContext.set(null);
            }
        });
    }
}
