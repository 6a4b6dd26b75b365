/*
 * A step of an index calculation: it groups its result by the grouper fields.
 */
package kd.fi.psa.business.base.fas.index;

public interface IProcess {
    String[] grouper();
}
