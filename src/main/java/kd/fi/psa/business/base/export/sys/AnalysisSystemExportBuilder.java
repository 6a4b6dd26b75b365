/*
 * Builds the text of an analysis-system export file and its download name. The constructor reads
 * the system's number and name once. build() then asks each registered handler, in list order, for
 * its exported string and joins the non-empty results with CRLF line breaks.
 */
package kd.fi.psa.business.base.export.sys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.export.DynamicExImportProcessor;
import kd.fi.psa.business.base.export.IDataExImport;

public class AnalysisSystemExportBuilder extends AnalysisSystemExImportProcessor {
    private static final Log logger = LogFactory.getLog(DynamicExImportProcessor.class);

    private final String filename;
    private final StringBuilder sb;

    public AnalysisSystemExportBuilder(Object pkValue) {
        super(pkValue);

        // Only number and name are loaded, just for the file name; an unknown pk fails here, so
        // filename is always set once the object exists.
        DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "psa_anasystemsetting", "number,name");
        if (system == null) {
            throw new KDBizException("analysis system is null.");
        }
        this.filename = system.getString("number") + "-" + system.getString("name");
        this.sb = new StringBuilder();
    }

    public String build() {
        // Because sb is a field, every call appends to whatever earlier calls left in it. The
        // first handler that throws stops the export, is logged, and is rethrown as a business
        // error that carries its message.
        for (IDataExImport exImport : exImportList) {
            try {
                String toBase64 = exImport.exportToString();
                if (StringUtils.isNotEmpty(toBase64)) {
                    sb.append(toBase64).append("\r\n");
                }
            } catch (Exception ex) {
                logger.error("export erro", ex);
                throw new KDBizException(String.format(ResManager.loadKDString("导出体系发生错误%s", "AnalysisSystemExportBuilder_0", "fi-psa-business"), ex.getMessage()));
            }
        }
        final String toString = sb.toString();
        return toString;
    }

    public String getExportFileName() {
        // For example, number "S01" and name "Cost" give "export_sys-S01-Cost.dts".
        return "export_sys-" + filename + ".dts";
    }
}
