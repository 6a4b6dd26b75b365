/*
 * Feeds each risktrade chart type through buildData with the root org and the first half of 2024
 * as the window, and feeds the document report through reportRows. texts() turns every cell into
 * text with trailing zeros stripped from numbers, so whole rows can be compared as string lists.
 * The three tests cover risk-type shares, per-org ranks, stage counts, the sham-trade list,
 * document counts and counterparty counts.
 */
package kd.fi.psa.business.anls.strategy.report;

import static kd.fi.psa.business.anls.strategy.report.HandlerRuns.reportRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.fi.psa.business.anls.AnlsSeed;
import kd.fi.psa.business.anls.ModelSeed;

/**
 * The six views of the risktrade model's suspect, sham and normal trades.
 */
class FictitiousTradeHandlersTest {
    @BeforeAll
    static void seed() {
        ModelSeed.models();
    }

    /**
     * Builds fresh parameters on each call, with dates as text that includes a time part.
     */
    static List<Object[]> chart(String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("bos_org", String.valueOf(AnlsSeed.root));
        params.put("startdate", "2024-01-01 00:00:00");
        params.put("enddate", "2024-06-30 00:00:00");
        return DataHandlerStrategy.getStrategy(type).buildData(new ArrayList<>(), params);
    }

    static List<String> texts(Object[] row) {
        List<String> texts = new ArrayList<>();
        for (Object value : row) {
            // A number such as 0.500 becomes "0.5" and 2.00 becomes "2"; any other value goes
            // through String.valueOf, so a null cell reads "null".
            texts.add(value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() : String.valueOf(value));
        }
        return texts;
    }

    @Test
    void riskTypesRanksAndStages() {
        List<Object[]> types = chart("fictitious_risktype");
        // Each of the two risk types holds half of the records.
        assertEquals(Arrays.asList("开展任何形式的融资性贸易", "0.5"), texts(types.get(0)));
        assertEquals(Arrays.asList("开展无商业实质的循环贸易", "0.5"), texts(types.get(1)));

        List<Object[]> ranks = chart("fictitious_riskrank");
        // Each rank row is the org name followed by two counts: OrgA has 1 and 2, OrgB has 0 and
        // 1.
        assertEquals(Arrays.asList("OrgA", "1", "2"), texts(ranks.get(0)));
        assertEquals(Arrays.asList("OrgB", "0", "1"), texts(ranks.get(1)));

        // totals, unanalysed, analysing, confirmed sham and confirmed normal, each before, during and after
        assertEquals(Arrays.asList("1", "1", "2", "0", "0", "0", "0", "0", "1", "1", "1", "1", "1", "0", "0"),
                texts(chart("fictitious_suminfo").get(0)));
    }

    @Test
    void shamListDocumentsAndCounterparties() {
        List<Object[]> list = chart("fictitious_delist");
        // Each list row holds the org, the risk type, the counterparty and an amount.
        assertEquals(Arrays.asList("OrgA", "开展任何形式的融资性贸易", "Partner1", "30"), texts(list.get(0)));
        assertEquals(Arrays.asList("OrgB", "开展无商业实质的循环贸易", "Partner2", "8"), texts(list.get(1)));

        List<Object[]> documents = chart("fictitious_ywdjrank");
        // There are three document rows, and the first one has a count of 2.
        assertEquals(3, documents.size());
        assertEquals("2", texts(documents.get(0)).get(1));

        Map<Object, String> counterparties = new HashMap<>();
        // Counts are keyed by counterparty name, because the order of rows with equal counts is
        // not pinned.
        for (Object[] row : chart("fictitious_jydsrank")) {
            counterparties.put(row[0], texts(row).get(1));
        }
        assertEquals("2", counterparties.get("Partner1"));
        assertEquals("2", counterparties.get("Partner2"));
    }

    @Test
    void documentReportRowsNameTheirDocument() {
        // The rowid key is the org id joined to the document entity name, as the lookups below
        // build it.
        Map<String, Row> byRow = reportRows("fictitious_ywdjrank", "rowid",
                "startdate", new Date(java.sql.Date.valueOf("2024-01-01").getTime()),
                "enddate", new Date(java.sql.Date.valueOf("2024-06-30").getTime()));
        Row a = byRow.get(AnlsSeed.childA + "bei_transdetail");
        assertEquals("交易明细", a.getString("mainobject"));
        assertEquals(1, a.getInteger("count").intValue());
        assertEquals(0.5, a.getDouble("riskrate"), 1e-9);
        // The root's count of 2 is more than child A's 1.
        assertEquals(2, byRow.get(AnlsSeed.root + "bei_transdetail").getInteger("count").intValue());
    }
}
