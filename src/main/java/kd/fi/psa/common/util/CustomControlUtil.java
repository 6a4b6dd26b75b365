/*
 * Hands a data service's result to the chart control's data object: the column descriptions, the
 * rows and the chart parameters.
 */
package kd.fi.psa.common.util;

import java.util.ArrayList;
import java.util.HashMap;

import kd.fi.psa.common.data.TdaDesignData;

public class CustomControlUtil {
    public static void transIBADataService(TdaDesignData source, TdaDesignData target) {
        target.setDataindex(source.getDataindex() == null ? new ArrayList<>() : source.getDataindex());
        target.setRows(source.getRows() == null ? new ArrayList<>() : source.getRows());
        target.setDiagramParamMap(source.getDiagramParamMap() == null ? new HashMap<>(4) : source.getDiagramParamMap());
    }
}
