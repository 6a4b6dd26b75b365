/*
 * Names of the business-voucher fields that carry the values of assistant accounting types: a
 * type's flex field is read under the voucher's flex (assistant) field, as "assgrp_<flexfield>",
 * and shown with the assistant prefix before its name.
 */
package kd.fi.psa.common.base.helper;

public class BizVoucherHelper {

    private static final String FLEX_FIELD = "assgrp";

    private static final String NAME_PREFIX = "辅助核算.";

    public static String addPrefix(String flexfield) {
        return FLEX_FIELD + "_" + flexfield;
    }

    public static String addNamePrefix(String name) {
        return NAME_PREFIX + name;
    }
}
