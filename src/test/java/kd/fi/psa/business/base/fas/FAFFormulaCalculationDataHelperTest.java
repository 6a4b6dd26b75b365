/*
 * Saves two analysis systems and indexes on both, then checks that translateFormulaExpression
 * rewrites a formula's index numbers into the names of the given system's indexes, with spaces put
 * around operators, brackets and commas. An index number that is unknown in that system, or
 * belongs only to another system, makes it throw FAFFormulaTranslationException listing those
 * numbers; so do a formula with no index and an offset shift of 25.
 */
package kd.fi.psa.business.base.fas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.common.base.fas.exception.FAFFormulaTranslationException;

class FAFFormulaCalculationDataHelperTest {

    /**
     * Builds an unsaved record; the callers save the records in groups.
     */
    private static DynamicObject record(String entity, String number, String name) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("number", number);
        object.set("name", name);
        return object;
    }

    @Test
    void translatesIndexNumbersIntoNamesAndReportsUnknownOnes() {
        DynamicObject system = record("psa_anasystemsetting", "TFE_S1", "S1");
        DynamicObject other = record("psa_anasystemsetting", "TFE_S2", "S2");
        SaveServiceHelper.save(new DynamicObject[]{system, other});
        DynamicObject revenue = record("psa_fasindex", "tfe_rev", "Revenue");
        // The system is set as the record object and not as its id.
        revenue.set("system", system);
        DynamicObject cost = record("psa_fasindex", "tfe_cost", "Cost");
        cost.set("system", system);
        // tfe_tax belongs to the other system, so under systemId it counts as unknown.
        DynamicObject elsewhere = record("psa_fasindex", "tfe_tax", "Tax");
        elsewhere.set("system", other);
        SaveServiceHelper.save(new DynamicObject[]{revenue, cost, elsewhere});
        Long systemId = (Long) system.getPkValue();

        assertEquals("Revenue - offset( Cost , -1 )",
                FAFFormulaCalculationDataHelper.translateFormulaExpression("tfe_rev-offset(tfe_cost,-1)", systemId));

        FAFFormulaTranslationException unknown = assertThrows(FAFFormulaTranslationException.class,
                () -> FAFFormulaCalculationDataHelper.translateFormulaExpression("tfe_rev + tfe_x + tfe_tax", systemId));
        // Unknown numbers are listed in formula order, joined by a full-width comma "，".
        assertTrue(unknown.getMessage().contains("tfe_x，tfe_tax"), unknown.getMessage());
        assertThrows(FAFFormulaTranslationException.class,
                () -> FAFFormulaCalculationDataHelper.translateFormulaExpression("1 + 2", systemId));
        assertThrows(FAFFormulaTranslationException.class,
                () -> FAFFormulaCalculationDataHelper.translateFormulaExpression("offset(tfe_rev,25)", systemId));
    }
}
