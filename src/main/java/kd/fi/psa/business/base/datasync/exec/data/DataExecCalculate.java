/*
 * Serializable calculation settings handed to the row functions: measures with calc rules,
 * ordinary measures, and the account and period fields. Field names are set first. generateIndex
 * then turns them into positions for one row layout, and every index getter returns null until it
 * has run. pltype0Set lists the accounts reported by isPltype0.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;

public class DataExecCalculate implements Serializable {
    private static final long serialVersionUID = 3971754403577901847L;

    // 有计算规则的度量
    private final List<CalcMeasure> calcMeasureList = new ArrayList<>();
    // 普通度量
    private List<String> ordinaryMeasure;
    /**
     * Filled by generateIndex in the same order as ordinaryMeasure.
     */
    private List<Integer> ordinaryMeasureIndex;
    // 是否需要计算
    private Boolean calc = Boolean.FALSE;

    // 科目编码
    private String accountNumber;
    // 科目索引
    private Integer accountIndex;
    // 期间编码
    private String periodNumber;
    // 期间索引
    private Integer periodIndex;
    // 往哪个期间计算
    private Long periodId;

    // pltype为0的科目集合
    private Set<Long> pltype0Set;


    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Integer getAccountIndex() {
        return accountIndex;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Integer getPeriodIndex() {
        return periodIndex;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<String> getOrdinaryMeasure() {
        return ordinaryMeasure;
    }

    public void setOrdinaryMeasure(List<String> ordinaryMeasure) {
        this.ordinaryMeasure = ordinaryMeasure;
    }

    public List<Integer> getOrdinaryMeasureIndex() {
        return ordinaryMeasureIndex;
    }

    public List<CalcMeasure> getCalcMeasureList() {
        return calcMeasureList;
    }

    public Set<Long> getPltype0Set() {
        // A null set reads as empty, so isPltype0 is false for every account when the set was
        // never loaded.
        if (pltype0Set == null) {
            return Collections.emptySet();
        }
        return pltype0Set;
    }

    public void setPltype0Set(Set<Long> pltype0Set) {
        this.pltype0Set = pltype0Set;
    }

    public boolean isPltype0(Long accountid) {
        return getPltype0Set().contains(accountid);
    }

    /**
     * Requires ordinaryMeasure to be set. Each CalcMeasure is re-indexed in place against the same
     * row meta, and a later call with another layout replaces all indexes.
     */
    public void generateIndex(RowMeta rowMeta) {
        accountIndex = rowMeta.getFieldIndex(getAccountNumber(), true);
        periodIndex = rowMeta.getFieldIndex(getPeriodNumber(), true);
        List<CalcMeasure> calcMeasures = getCalcMeasureList();
        for (CalcMeasure calcMeasure : calcMeasures) {
            calcMeasure.setRowMetaIndex(rowMeta);
        }

        ordinaryMeasureIndex = new ArrayList<>(ordinaryMeasure.size());
        for (String measure : ordinaryMeasure) {
            ordinaryMeasureIndex.add(rowMeta.getFieldIndex(measure, true));
        }
    }

    /**
     * Defaults to FALSE until setCalc is called.
     */
    public Boolean getCalc() {
        return calc;
    }

    public void setCalc(Boolean calc) {
        this.calc = calc;
    }
}
