// Stand-in for the host platform: the temporary-file cache; it keeps uploaded files in memory by
// url until their lifetime (in seconds) ends.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    /** Keeps the bytes for timeout seconds and answers the url they are read back by. */
    public String saveAsUrl(String name, byte[] bytes, int timeout) {
        String url = "tempfile/" + UUID.randomUUID() + "/" + name;
        files.put(url, new Object[]{bytes.clone(), System.currentTimeMillis() + timeout * 1000L});
        return url;
    }

    /** The file kept under the url, or null when there is none or its lifetime is over. */
    public InputStream getInputStream(String url) {
        Object[] file = url == null ? null : files.get(url);
        if (file == null) {
            return null;
        }
        if ((Long) file[1] < System.currentTimeMillis()) {
            files.remove(url);
            return null;
        }
        return new ByteArrayInputStream((byte[]) file[0]);
    }
}
