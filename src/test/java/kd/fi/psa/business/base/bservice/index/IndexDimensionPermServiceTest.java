/*
 * Crosses a request's dimension members with one user's saved member permissions and checks three
 * outcomes. Permitted members are kept and come back as longs, and a dimension sent with no
 * members stays open. A request is refused when none of its members is permitted. It is also
 * refused when a dimension left open has a permission record of its own. The model, index and
 * permission rows are seeded before the service is built from the index, and each case then calls
 * cross on a fresh parameter.
 */
package kd.fi.psa.business.base.bservice.index;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.service.IndexDimensionPermService;
import kd.fi.psa.business.base.fas.IndexSeed;

/**
 * A request's dimension members crossed with the user's member permissions.
 */
class IndexDimensionPermServiceTest {

    @Test
    void keepsPermittedMembersAndRefusesNone() {
        Map<String, Object> seed = IndexSeed.model("f9", new Object[0][]);
        long index = IndexSeed.index(seed, "f9A", "sum");
        Long org = (Long) seed.get("org"), item = (Long) seed.get("item");
        IndexSeed.save("psa_dimmemperm", "system", seed.get("system"), "user", 1L, "dimension", org, "inmembers", "11,12");
        IndexDimensionPermService service = new IndexDimensionPermService(BusinessDynamicFactory.createIndex(index));

        IndexCalcParam param = new IndexCalcParam();
        // The string "11" and the long 13 are both offered; only 11 is in the saved list "11,12",
        // so the result holds the single value 11L, turned from a string into a Long.
        param.getParams().put(org, new Object[]{"11", 13L});
        // A null member list asks for no members; the entry stays null and still counts, so the
        // crossed map keeps both dimensions.
        param.getParams().put(item, null);
        IndexCalcParam crossed = service.cross(param);
        assertArrayEquals(new Object[]{11L}, crossed.getParams().get(org));
        assertNull(crossed.getParams().get(item));
        assertEquals(2, crossed.getParams().size());

        IndexCalcParam none = new IndexCalcParam();
        // 13 is outside "11,12", so nothing permitted remains for org.
        none.getParams().put(org, new Object[]{13L});
        assertThrows(KDBizException.class, () -> service.cross(none));

        // a dimension whose permission does not let it stay open needs members chosen
        IndexSeed.save("psa_dimmemperm", "system", seed.get("system"), "user", 1L, "dimension", item, "inmembers", "x");
        // Org is given a permitted member, so only the open item dimension, which now has its own
        // record, can cause this refusal.
        IndexCalcParam open = new IndexCalcParam();
        open.getParams().put(org, new Object[]{11L});
        open.getParams().put(item, null);
        assertThrows(KDBizException.class, () -> service.cross(open));
    }
}
