// Stand-in for the host platform: the file service keeps files (table t_bos_file, by url) and a bill's
// attachment panels list them (bos_attachment records).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    /** Copies a file of the temporary-file cache to the file service and answers its url there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object billId, String fileName) {
        byte[] bytes;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            if (in == null) {
                throw new KDBizException("临时文件不存在：" + tempUrl);
            }
            bytes = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        Database.execute("create table if not exists t_bos_file (furl varchar(500) primary key, fcontent varbinary)");
        String url = "/" + appId + "/" + formId + "/" + billId + "/" + UUID.randomUUID() + "/" + fileName;
        Database.update("insert into t_bos_file (furl, fcontent) values (?, ?)", url, bytes);
        return url;
    }

    /** Lists files of the file service on the bill's attachment panel attachKey. */
    public static void upload(String formId, Object billId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            Object url = attachment.get("url");
            if (!Database.tableExists("t_bos_file") || Database.query("select furl from t_bos_file where furl = ?", url).rows.isEmpty()) {
                throw new KDBizException("文件服务中没有文件：" + url);
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            row.set("formid", formId);
            row.set("interid", String.valueOf(billId));
            row.set("attachkey", attachKey);
            row.set("name", attachment.get("name"));
            row.set("size", attachment.get("size"));
            row.set("uid", attachment.get("uid"));
            row.set("url", url);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
