/*
 * Date ranges a chart of the analysis pages can be filtered by: today, the last six months and
 * the last twelve months.
 */
package kd.fi.psa.common.enums;

public enum DateRangeEnum {
    TODAY,
    SIXMONTH,
    TWELVEMONTH
}
