/*
 * The kind of statement an XSQLBuilder builds.
 */
package kd.fi.psa.business.base.algox;

public enum XSQLBuilderType {
    INSERT,
    DELETE,
    UPDATE
}
