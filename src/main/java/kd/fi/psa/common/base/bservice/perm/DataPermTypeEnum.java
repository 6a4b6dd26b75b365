/*
 * Kinds of a user's permission on a dimension's members. Under a summary permission the user
 * sees the dimension only summed and may not pick members.
 */
package kd.fi.psa.common.base.bservice.perm;

public enum DataPermTypeEnum {
    SUMMARY("summary");

    private final String code;

    DataPermTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(String code) {
        return this.code.equals(code);
    }
}
