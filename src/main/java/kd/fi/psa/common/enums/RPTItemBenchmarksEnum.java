/*
 * Benchmarks of the AI financial report: year on year, year to date and month on month.
 */
package kd.fi.psa.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum RPTItemBenchmarksEnum {
    YOY("yoy", new MultiLangEnumBridge("同比", "RPTItemBenchmarksEnum_0", "fi-psa-common")),
    YTD("ytd", new MultiLangEnumBridge("年初至今", "RPTItemBenchmarksEnum_1", "fi-psa-common")),
    QOQ("qoq", new MultiLangEnumBridge("环比", "RPTItemBenchmarksEnum_2", "fi-psa-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    RPTItemBenchmarksEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The benchmark with the given value, or null when there is none.
     */
    public static RPTItemBenchmarksEnum getEnum(String value) {
        for (RPTItemBenchmarksEnum benchmark : values()) {
            if (benchmark.value.equals(value)) {
                return benchmark;
            }
        }
        return null;
    }
}
