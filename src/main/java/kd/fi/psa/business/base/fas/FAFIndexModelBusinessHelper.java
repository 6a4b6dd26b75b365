/*
 * Declares an empty helper class with no fields or methods.
 */
package kd.fi.psa.business.base.fas;

public class FAFIndexModelBusinessHelper {

}
