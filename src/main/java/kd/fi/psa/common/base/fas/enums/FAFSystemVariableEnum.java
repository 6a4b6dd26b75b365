/*
 * System variables a dimension filter may match (comparetype "A"): ALL_ORG, "allorg", stands for
 * every organization of the analysis view. getValues gives the variable's members, or null for an
 * unknown variable.
 */
package kd.fi.psa.common.base.fas.enums;

import java.util.HashSet;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public enum FAFSystemVariableEnum {
    ALL_ORG("allorg");

    private final String code;

    FAFSystemVariableEnum(String code) {
        this.code = code;
    }

    public static Set<?> getValues(Object variable) {
        if (ALL_ORG.code.equals(variable)) {
            return new HashSet<>(OrgUnitServiceHelper.getAllOrg("15"));
        }
        return null;
    }
}
