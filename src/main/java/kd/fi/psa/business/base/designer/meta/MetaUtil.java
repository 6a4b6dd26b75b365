/*
 * Helpers of the model designer: plug-ins by class name, captions, and dropping a designed table.
 */
package kd.fi.psa.business.base.designer.meta;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.fi.psa.common.base.designer.enums.DataBaseType;

public final class MetaUtil {

    private MetaUtil() {
    }

    public static Plugin createPlugin(String className) {
        Plugin plugin = new Plugin();
        plugin.setClassName(className);
        plugin.setEnabled(true);
        return plugin;
    }

    /**
     * A copy of the caption, so that a designed item never shares it with the record it came from.
     */
    public static LocaleString toLocaleString(LocaleString text) {
        LocaleString copy = new LocaleString();
        if (text != null) {
            copy.putAll(text);
        }
        return copy;
    }

    /**
     * Drops the entity's metadata, its layouts and its table.
     */
    public static void deleteTable(DataBaseType dataBaseType, String entityNumber) {
        MetadataDao.delete(entityNumber);
    }
}
