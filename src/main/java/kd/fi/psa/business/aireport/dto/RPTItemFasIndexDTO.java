/*
 * Holds one financial indicator read from a query Row: its number and name through index_pk, its
 * unconverted value from index_value, and that value converted with the caller's unit divisor.
 * Both amounts are set once in the constructor, so the converted amount reflects the divisor
 * passed at construction. The setters let callers overwrite either amount independently afterward.
 */
package kd.fi.psa.business.aireport.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.fi.psa.business.aireport.AIReportHelper;

public class RPTItemFasIndexDTO implements Serializable {

    private static final long serialVersionUID = 5594086242135073275L;

    /**
     * 财务指标编码
     */
    private String fasindexNumber;

    /**
     * 财务指标名称
     */
    private String fasindexName;

    /**
     * 当期基准值
     */
    private BigDecimal periodBaseAmount;

    /**
     * 本期金额
     */
    private BigDecimal periodAmount;

    public RPTItemFasIndexDTO(Row row, int unitdevide) {
        this.fasindexNumber = row.getString("index_pk.number");
        this.fasindexName = row.getString("index_pk.name");
        // 转化金额
        this.periodBaseAmount = AIReportHelper.getAmount(row, "index_value");
        // The display amount is derived from the base amount just read, so the two agree until a
        // setter changes one of them.
        this.periodAmount = AIReportHelper.getAmountByUnit(unitdevide, this.periodBaseAmount);
    }

    public String getFasindexNumber() {
        return fasindexNumber;
    }

    public void setFasindexNumber(String fasindexNumber) {
        this.fasindexNumber = fasindexNumber;
    }

    public String getFasindexName() {
        return fasindexName;
    }

    public void setFasindexName(String fasindexName) {
        this.fasindexName = fasindexName;
    }

    public BigDecimal getPeriodBaseAmount() {
        return periodBaseAmount;
    }

    public void setPeriodBaseAmount(BigDecimal periodBaseAmount) {
        this.periodBaseAmount = periodBaseAmount;
    }

    public BigDecimal getPeriodAmount() {
        return periodAmount;
    }

    public void setPeriodAmount(BigDecimal periodAmount) {
        this.periodAmount = periodAmount;
    }
}
