/*
 * Marks an analysis model carries once an upgrade step has run on it. DIMHASHV1: the dimension
 * hash of the model's rows is of the first version.
 */
package kd.fi.psa.business.base.system;

public enum ModelMarkEnum {
    DIMHASHV1
}
