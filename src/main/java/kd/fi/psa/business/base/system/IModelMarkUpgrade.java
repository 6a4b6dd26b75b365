/*
 * Contract for one per-model upgrade step, selected by model id.
 */
package kd.fi.psa.business.base.system;

public interface IModelMarkUpgrade {
    boolean upgrade(Long modelId);
}
