/*
 * Rebuilds an analysis system from an uploaded export file. The constructor passes a newly
 * generated global long id up as pkvalue, so every handler imports under that id. It then reads
 * the temp-cached file as UTF-8 lines and hands line i to handler i in the parent's registration
 * order.
 */
package kd.fi.psa.business.base.export.sys;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.export.DynamicExImport;

import org.apache.commons.io.IOUtils;

public class AnalysisSystemImportParser extends AnalysisSystemExImportProcessor {
    private static final Log logger = LogFactory.getLog(AnalysisSystemImportParser.class);


    public static AnalysisSystemImportParser create(String url) {
        return new AnalysisSystemImportParser(url);
    }


    public AnalysisSystemImportParser(String url) {
        // The id comes from DB.genGlobalLongId, not from the file, so an import creates its data
        // under a fresh key.
        super(DB.genGlobalLongId());
        List<String> strings = parseTemplateFile(url);
        logger.info("url:[{}],strings.size():[{}]", url, strings.size());
        validImportText(strings);

        // Lines are matched by position only. Lines beyond the handler count are ignored, and
        // handlers past the last line get no importString call.
        for (int i = 0; i < exImportList.size(); i++) {
            if (strings.size() > i) {
                DynamicExImport exImport = exImportList.get(i);
                exImport.importString(strings.get(i));
            }
        }
    }

    private void validImportText(List<String> texts) {
    }

    private List<String> parseTemplateFile(String url) {
        InputStream in = null;
        try {
            // url is a key into the common temp-file cache. Any failure while opening or reading
            // is logged and replaced by a generic "choose the file again" business error.
            // closeQuietly also runs when in is still null.
            final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            in = tempFileCache.getInputStream(url);

            List<String> lines = IOUtils.readLines(in, StandardCharsets.UTF_8);
            return lines;
        } catch (final Exception e) {
            logger.info("parseTemplateFile erro", e);
            throw new KDBizException(ResManager.loadKDString("解析文件发生错误，请重新选择。", "AnalysisSystemImportParser_0", "fi-psa-business"));
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

}
