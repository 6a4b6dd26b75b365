/*
 * The indicator types of the analysis pages. The value is what psa_common_config.type,
 * psa_general_receipt.type and psa_servicemapping.comnontype store; the two BISITRANSTYPE_*
 * constants give the bisitranstype values of the receivable and payable rows. Each constant
 * carries its caption as a localized text.
 */
package kd.fi.psa.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum AnlsCommonTypeEnum {
    /**
     * The value is the code stored in the type columns. getByValue returns the first constant
     * whose value matches, so each value has to stay unique among the constants.
     */
    OPERATING_REVENUE("operating_revenue", new MultiLangEnumBridge("营业收入", "AnlsCommonTypeEnum_0", "fi-psa-common")),
    TOTAL_PROFIT("total_profit", new MultiLangEnumBridge("利润总额", "AnlsCommonTypeEnum_1", "fi-psa-common")),
    /**
     * Its caption text is the same as TOTAL_PROFIT's but it has its own value and resource key, so
     * the two are told apart only by value.
     */
    TOTAL_PROFIT_2("total_profit_2", new MultiLangEnumBridge("利润总额", "AnlsCommonTypeEnum_2", "fi-psa-common")),
    DEBT("debt", new MultiLangEnumBridge("资产负债率", "AnlsCommonTypeEnum_3", "fi-psa-common")),
    ROE("roe", new MultiLangEnumBridge("净资产收益率", "AnlsCommonTypeEnum_4", "fi-psa-common")),
    OPERATING_CASH_YIELD_RATE("operating_cash_yield_rate", new MultiLangEnumBridge("营业现金比率", "AnlsCommonTypeEnum_5", "fi-psa-common")),
    RD_INVESTMENT_INTENSITY("rd_investment_intensity", new MultiLangEnumBridge("研发投入强度", "AnlsCommonTypeEnum_6", "fi-psa-common")),
    LABOR_PRODUCTIVITY("labor_productivity", new MultiLangEnumBridge("全员劳动生产率", "AnlsCommonTypeEnum_7", "fi-psa-common")),
    RECEIVABLE_AGING_DISTRIBUTION("receivable_aging_distribution", new MultiLangEnumBridge("应收账龄分布", "AnlsCommonTypeEnum_8", "fi-psa-common")),
    PAYABLE_AGING_DISTRIBUTION("payable_aging_distribution", new MultiLangEnumBridge("应付账龄分布", "AnlsCommonTypeEnum_9", "fi-psa-common")),
    PAYABLE_AMT_BASE("payable_amt_base", new MultiLangEnumBridge("应付账款基本信息", "AnlsCommonTypeEnum_10", "fi-psa-common")),
    RECEIVABLE_AMT_BASE("receivable_amt_base", new MultiLangEnumBridge("应收账款基本信息", "AnlsCommonTypeEnum_11", "fi-psa-common")),
    PAYABLE_OVERDUE_RATERANK("payable_overdue_raterank", new MultiLangEnumBridge("应付逾期率排名", "AnlsCommonTypeEnum_12", "fi-psa-common")),
    RECEIVABLE_OVERDUE_RATERANK("receivable_overdue_raterank", new MultiLangEnumBridge("应收逾期率排名", "AnlsCommonTypeEnum_13", "fi-psa-common")),
    DEBT_LOAN("debt_loan", new MultiLangEnumBridge("融资结构", "AnlsCommonTypeEnum_14", "fi-psa-common")),
    DEBT_LOAN_SCALE("debt_loan_scale", new MultiLangEnumBridge("融资规模", "AnlsCommonTypeEnum_15", "fi-psa-common")),
    DEBT_SUB_COMPANY_RANKING("debt_sub_company_ranking", new MultiLangEnumBridge("下属单位融资额度排名", "AnlsCommonTypeEnum_16", "fi-psa-common")),
    DEBT_FINANCING_OVERDUE("debt_financing_overdue", new MultiLangEnumBridge("融资期限分布", "AnlsCommonTypeEnum_17", "fi-psa-common")),
    OVERDUE_SUPPLIERS_RECEIVABLE("overdue_suppliers_receivable", new MultiLangEnumBridge("客户逾期账款", "AnlsCommonTypeEnum_18", "fi-psa-common")),
    OVERDUE_SUPPLIERS_PAYABLE("overdue_suppliers_payable", new MultiLangEnumBridge("供应商逾期账款", "AnlsCommonTypeEnum_19", "fi-psa-common")),
    GUARANTEE_BY_RESIDUAL_TERM("guarantee_by_residual_term", new MultiLangEnumBridge("担保合同按剩余期限分布", "AnlsCommonTypeEnum_20", "fi-psa-common")),
    GUARANTEE_CONTRACT_GUARANTEED("guarantee_contract_guaranteed", new MultiLangEnumBridge("担保合同总额-被担保汇总", "AnlsCommonTypeEnum_21", "fi-psa-common")),
    GUARANTEE_CONTRACT_AMOUNT("guarantee_contract_amount", new MultiLangEnumBridge("被担保单位担保总额", "AnlsCommonTypeEnum_22", "fi-psa-common")),
    FICTITIOUS_RISKTYPE("fictitious_risktype", new MultiLangEnumBridge("虚假交易风险类型概览", "AnlsCommonTypeEnum_23", "fi-psa-common")),
    FICTITIOUS_RISKRANK("fictitious_riskrank", new MultiLangEnumBridge("虚假交易风险排名", "AnlsCommonTypeEnum_24", "fi-psa-common")),
    FICTITIOUS_SUMINFO("fictitious_suminfo", new MultiLangEnumBridge("单位维度交易数汇总", "AnlsCommonTypeEnum_25", "fi-psa-common")),
    FICTITIOUS_DELIST("fictitious_delist", new MultiLangEnumBridge("嫌疑交易清单", "AnlsCommonTypeEnum_26", "fi-psa-common")),
    FICTITIOUS_YWDJRANK("fictitious_ywdjrank", new MultiLangEnumBridge("业务单据排名", "AnlsCommonTypeEnum_27", "fi-psa-common")),
    FICTITIOUS_JYDSRANK("fictitious_jydsrank", new MultiLangEnumBridge("交易对手排名", "AnlsCommonTypeEnum_28", "fi-psa-common")),
    /**
     * Unlike the constants above, these two give bisitranstype values, yet getByValue and getTitle
     * still find them by "ar" and "ap".
     */
    BISITRANSTYPE_AR("ar", new MultiLangEnumBridge("应收", "AnlsCommonTypeEnum_29", "fi-psa-common")),
    BISITRANSTYPE_AP("ap", new MultiLangEnumBridge("应付", "AnlsCommonTypeEnum_30", "fi-psa-common"));

    private final String value;
    /**
     * The bridge holds the default Chinese caption, a resource key and the project
     * "fi-psa-common"; the caption text is produced only when loadKDString is called on it.
     */
    private final MultiLangEnumBridge bridge;

    AnlsCommonTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * The constant whose value equals the given one, or null when none does.
     */
    public static AnlsCommonTypeEnum getByValue(String value) {
        // A linear scan over all 31 constants in declaration order. A null argument never matches,
        // because equals(null) is false, so null in gives null out.
        for (AnlsCommonTypeEnum typeEnum : values()) {
            // The match is case-sensitive: "ROE" does not find ROE, only "roe" does.
            if (typeEnum.getValue().equals(value)) {
                return typeEnum;
            }
        }
        return null;
    }

    /**
     * The caption of the type with the given value, or null for an unknown value.
     */
    public static String getTitle(String value) {
        // An unknown or null value gives null here rather than an exception; callers showing the
        // title must allow for that.
        AnlsCommonTypeEnum typeEnum = getByValue(value);
        // The caption is loaded anew on each call; for "debt" it is the text DEBT's bridge
        // resolves to.
        return typeEnum == null ? null : typeEnum.getBridge().loadKDString();
    }
}
