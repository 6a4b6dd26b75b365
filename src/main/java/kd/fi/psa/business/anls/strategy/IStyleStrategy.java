/*
 * Contract for writing display styles into a config, based on a list of values.
 */
package kd.fi.psa.business.anls.strategy;

import java.util.List;

import kd.fi.psa.business.helper.anls.UpAndDownProcessConfig;

public interface IStyleStrategy {
    void applyStyle(UpAndDownProcessConfig config, List<Object> values);
}
