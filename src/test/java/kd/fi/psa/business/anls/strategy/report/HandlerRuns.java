package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.anls.AnlsSeed;

/**
 * What the report handler tests share: a report's query over the shared org tree and the comparison of amounts.
 */
final class HandlerRuns {

    private HandlerRuns() {
    }

    /** The rows a report handler's query gives for the root org and the other filter values, by the text of the key column. */
    static Map<String, Row> reportRows(String type, String key, Object... filterValues) {
        Map<String, Object> values = new HashMap<>();
        values.put("org", BusinessDataServiceHelper.loadSingle(AnlsSeed.root, "bos_org"));
        for (int i = 0; i < filterValues.length; i += 2) {
            values.put((String) filterValues[i], filterValues[i + 1]);
        }
        IDataModel model = values::get;
        IDataStrategy handler = DataHandlerStrategy.getStrategy(type);
        ReportQueryParam param = new ReportQueryParam();
        handler.beforeQuery(param, model);
        Map<String, Row> rows = new HashMap<>();
        try (DataSet ds = handler.query(param, null)) {
            for (Row row : ds) {
                rows.put(row.getString(key), row);
            }
        }
        return rows;
    }

    static int compare(String expected, Object actual) {
        return new BigDecimal(expected).compareTo(new BigDecimal(actual.toString()));
    }
}
