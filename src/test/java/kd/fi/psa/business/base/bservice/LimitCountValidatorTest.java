/*
 * Saves psa app parameters whose values are JSON-quoted text, then reads them through
 * LimitCountValidator with bounds 1 and 128 and a fallback of 32. Only a value inside the bounds
 * is returned as it stands.
 */
package kd.fi.psa.business.base.bservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.psa.business.base.bservice.limit.LimitCountValidator;
import kd.fi.psa.business.base.fas.IndexSeed;

/**
 * A limit read from the app's parameters stays within its bounds.
 */
class LimitCountValidatorTest {

    @Test
    void parameterWithinBoundsElseDefault() {
        // The stored value is a quoted string, not a bare number.
        IndexSeed.save("bos_appparameter", "app", "psa", "key", "f11_in", "value", "\"64\"");
        IndexSeed.save("bos_appparameter", "app", "psa", "key", "f11_out", "value", "\"129\"");
        IndexSeed.save("bos_appparameter", "app", "psa", "key", "f11_bad", "value", "\"x\"");
        assertEquals(64, new LimitCountValidator("f11_in", 128, 1, 32).getCount());
        // 129 is over 128, so the result is the fallback 32, not the bound 128.
        assertEquals(32, new LimitCountValidator("f11_out", 128, 1, 32).getCount());
        // Text that is not a number also falls back, as does a key that was never saved.
        assertEquals(32, new LimitCountValidator("f11_bad", 128, 1, 32).getCount());
        assertEquals(32, new LimitCountValidator("f11_none", 128, 1, 32).getCount());
    }
}
