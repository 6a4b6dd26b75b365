/*
 * Tests the process that UpAndDownProcessConfig builds over chart data. It reads the change rows
 * of one index, then writes an up, down or flat image and a text colour into the diagram parameter
 * map under the given names. data builds the chart data with three fixed columns, a mutable row
 * list and an empty parameter map for the process to fill.
 */
package kd.fi.psa.business.helper.anls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.psa.common.data.TdaDesignData;

/**
 * The up, down or flat image and text colour of an indicator in chart data.
 */
class TdaDataImageProcessorTest {

    /**
     * The column keys index_pk, index_valuetype and index_value line up, in order, with the three
     * cells of each row array.
     */
    static TdaDesignData data(Object[]... rows) {
        TdaDesignData data = new TdaDesignData();
        data.setDataindex(Arrays.asList(new Object[]{"index_pk"}, new Object[]{"index_valuetype"}, new Object[]{"index_value"}));
        data.setRows(new ArrayList<>(Arrays.asList(rows)));
        data.setDiagramParamMap(new HashMap<>());
        return data;
    }

    @Test
    void picksTheImageAndColourFromTheSumOfTheChangeRows() {
        Object[] up = {"A", "01", new BigDecimal("0.02")};
        Object[] down = {"A", "01", new BigDecimal("-0.05")};
        // Of the "A" rows, the one with value type "00" is not a change row. The change rows hold
        // 0.02 and −0.05, which sum to −0.03; times 100 that gives −3.
        TdaDesignData data = data(new Object[]{"A", "01", new BigDecimal("9")}, up, new Object[]{"A", "00", new BigDecimal("9")}, down);
        UpAndDownProcessConfig.create(data).indexColFilterVal("A").imgName("img").textName("txt").zUrl("flat.png").buildProcess();
        Map<String, Object> img = (Map<String, Object>) data.getDiagramParamMap().get("img");
        Map<String, Object> txt = (Map<String, Object>) data.getDiagramParamMap().get("txt");
        // (0.02 - 0.05) x 100 is below zero; the first row is not read
        assertEquals("./kingdee/tmc/images/pc/tda/icon/down.png", img.get("content.backgroundImage"));
        assertEquals("red", txt.get("content.quota.fontColor"));
        assertEquals(Boolean.TRUE, data.getDiagramParamMap().get("batch"));
        // After processing, the down row holds 0.05 rather than −0.05, so the process rewrites
        // change values in place as their magnitude; equals also checks the scale of 2.
        assertEquals(new BigDecimal("0.05"), down[2]);
    }

    @Test
    void aChangeBelowAHundredthIsFlatAndTheTextTypeSetsNoImage() {
        // The "x" row is dropped by the index filter. The "A" change of 0.00004 times 100 is
        // 0.004, under 0.01, so it counts as flat.
        TdaDesignData data = data(new Object[]{"x", "01", BigDecimal.ONE}, new Object[]{"A", "01", new BigDecimal("0.00004")});
        UpAndDownProcessConfig.create(data).indexColFilterVal("A").changeType("2").imgName("img").textName("txt")
                .textzColor("grey").buildProcess();
        assertEquals("grey", ((Map<String, Object>) data.getDiagramParamMap().get("txt")).get("content.quota.fontColor"));
        // With change type "2" only the text entry is written, in the flat colour grey; no "img"
        // key is put at all.
        assertEquals(null, data.getDiagramParamMap().get("img"));
    }
}
