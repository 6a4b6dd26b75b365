/*
 * Runs recurseParseToBase against saved records: two analysis systems are created, indexes are
 * saved under them, and composite formulas are expanded down to the elementary indexes of the
 * system whose id is passed. Lookups go through the saved data, so every index must be saved
 * before the engine is called.
 */
package kd.fi.psa.business.base.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.common.base.fas.enums.FAFIndexCategoryEnum;

class RecurseParseToBaseTest {

    /**
     * Saved at once so the system has a primary key that the indexes can reference and the test
     * can pass as the system id.
     */
    private static DynamicObject system(String number) {
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("psa_anasystemsetting");
        system.set("number", number);
        system.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{system});
        return system;
    }

    /**
     * Builds an index without saving it so the caller can save a batch in one call; elementary
     * indexes get a null formula.
     */
    private static DynamicObject index(DynamicObject system, String number, FAFIndexCategoryEnum category, String formula) {
        DynamicObject index = BusinessDataServiceHelper.newDynamicObject("psa_fasindex");
        index.set("number", number);
        index.set("name", number);
        index.set("system", system);
        index.set("category", category.getCode());
        index.set("indexformula", formula);
        return index;
    }

    @Test
    void expandsCompositesDownToElementaryIndexesOfTheSystem() {
        DynamicObject system = system("RPB_S1");
        DynamicObject other = system("RPB_S2");
        SaveServiceHelper.save(new DynamicObject[]{
                index(system, "rpb_a", FAFIndexCategoryEnum.ELEMENTARY, null),
                index(system, "rpb_b", FAFIndexCategoryEnum.ELEMENTARY, null),
                index(system, "rpb_c", FAFIndexCategoryEnum.COMPOSITE, "rpb_a + rpb_b"),
                index(system, "rpb_d", FAFIndexCategoryEnum.COMPOSITE, "rpb_c * 2 - rpb_a"),
                index(other, "rpb_e", FAFIndexCategoryEnum.ELEMENTARY, null)});
        Long systemId = (Long) system.getPkValue();

        // rpb_d expands to rpb_c * 2 - rpb_a, rpb_c to the bracketed sum, and an offset on an
        // elementary index is kept as written.
        assertEquals("(rpb_a + rpb_b) * 2 - rpb_a + offset(rpb_b, -1)",
                FormulaEngine.recurseParseToBase("rpb_d + offset(rpb_b,-1)", systemId).toString());
        assertEquals("rpb_a + rpb_b", FormulaEngine.recurseParseToBase("rpb_c", systemId).toString());
        // rpb_e belongs to another system, so it is unknown here and the whole formula becomes zero
        assertEquals("0", FormulaEngine.recurseParseToBase("rpb_c + rpb_e", systemId).toString());
    }
}
