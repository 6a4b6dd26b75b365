/*
 * Outcome of an upload of budget mapping rows.
 */
package kd.fi.psa.common.base.enums;

public enum MappingUploadStatusEnum {
    SUCCESS,
    FAILED
}
