// Stand-in for the host platform: emptiness checks of the finance extension.
package kd.bos.ext.fi.plugin.ArApConvert.util;

import kd.bos.ext.fi.bei.util.EmptyUtil;

public class EmptyUtils {
    public static boolean isEmpty(Object obj) {
        return EmptyUtil.isEmpty(obj);
    }
}
