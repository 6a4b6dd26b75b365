/*
 * System fields of the tables the designer builds, by their keys (name()): an index model row's
 * index, value type and value, and the row's creation stamp.
 */
package kd.fi.psa.common.base.designer.enums;

public enum FieldLang {
    index_pk,
    index_valuetype,
    index_value,
    createstamp
}
