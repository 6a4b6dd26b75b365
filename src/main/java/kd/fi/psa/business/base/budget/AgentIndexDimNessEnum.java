/*
 * Codes for a single dimension slot in an index: "0" organization, "1" period, "9" analysis.
 * getEnum maps a code back to its constant and returns null for null or any other code.
 */
package kd.fi.psa.business.base.budget;

/**
 * 指标中单个的维度类型，（0组织1期间9分析）
 */
public enum AgentIndexDimNessEnum {
    ORG("0"), PERIOD("1"),ANALYSIS("9");
    private final String code;

    private AgentIndexDimNessEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }


    public static AgentIndexDimNessEnum getEnum(String code) {
        if (code == null) {
            return null;
        } else {
            switch (code) {
                case "0":
                    return ORG;
                case "1":
                    return PERIOD;
                case "9":
                    return ANALYSIS;
                default:
                    return null;
            }
        }
    }
}
