// Stand-in for the host platform: closes resources, ignoring their errors.
package kd.bos.algo.util.io;

public class IOUtils {
    private IOUtils() {
    }

    public static void closeAllQuietly(AutoCloseable[] closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception e) {
                // quietly
            }
        }
    }
}
