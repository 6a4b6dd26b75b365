/*
 * An enum constant with a code and a display text. The text and the description are the same
 * thing under two names: an implementation gives one of them and the other falls back to it.
 */
package kd.fi.psa.common.base.enums;

public interface FAFCodeEnum {
    String getCode();

    default String getText() {
        return getDesc();
    }

    default String getDesc() {
        return getText();
    }
}
