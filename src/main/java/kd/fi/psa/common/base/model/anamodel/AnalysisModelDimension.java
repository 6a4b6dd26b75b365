/*
 * The dimensions of an analysis model, in the order of its dimension entry, by number; the period
 * dimension is the one the entry marks as the model's period.
 */
package kd.fi.psa.common.base.model.anamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.model.anasystem.Dimension;

public class AnalysisModelDimension implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by dimension number in entry order; a number seen twice keeps its first position but
     * holds the later Dimension.
     */
    private final LinkedHashMap<String, Dimension> dimensionMap = new LinkedHashMap<>();

    /**
     * Stays null when no entry is marked as the period; if several are, the last one wins.
     */
    private Dimension periodDim;

    public AnalysisModelDimension(Long modelId) {
        this(BaseAnalysisModel.queryAssertExist(modelId));
    }

    public AnalysisModelDimension(DynamicObject analysisModel) {
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimDynamic = row.getDynamicObject("dimension");
            // Rows without a dimension are skipped, so they neither enter the map nor can become
            // the period.
            if (dimDynamic == null) {
                continue;
            }
            Dimension dimension = new Dimension(dimDynamic);
            dimensionMap.put(dimension.getNumber(), dimension);
            if (DimensionNecessityEnum.PERIOD.getCode().equals(row.getString("necessity_dim"))) {
                periodDim = dimension;
            }
        }
    }

    /**
     * Returns the live map, so a caller's change alters this object.
     */
    public LinkedHashMap<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    public List<String> getDimensionNumberList() {
        // A new list on each call, in entry order.
        return new ArrayList<>(dimensionMap.keySet());
    }

    public Dimension getPeriodDim() {
        return periodDim;
    }
}
