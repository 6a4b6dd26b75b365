/*
 * The measures of an analysis model, in the order of its measure entry; the ordinary ones are
 * those that are not calculated. getOrdMeasureList gives a new list on each call, which the caller
 * may change.
 */
package kd.fi.psa.common.base.model.anamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class AnalysisModelMeasure implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Measure> measures = new ArrayList<>();

    public AnalysisModelMeasure(Long modelId) {
        this(BaseAnalysisModel.queryAssertExist(modelId));
    }

    public AnalysisModelMeasure(DynamicObject analysisModel) {
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = row.getDynamicObject("measure");
            if (measure != null) {
                measures.add(new Measure(measure));
            }
        }
    }

    public List<String> getMeasureNumberList() {
        return measures.stream().map(Measure::getNumber).collect(Collectors.toList());
    }

    public List<Measure> getOrdMeasureList() {
        return measures.stream().filter(measure -> !measure.isCalc()).collect(Collectors.toCollection(ArrayList::new));
    }

    public List<String> getOrdMeasureNumberList() {
        return getOrdMeasureList().stream().map(Measure::getNumber).collect(Collectors.toList());
    }
}
