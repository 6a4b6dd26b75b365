/*
 * Holds one calculable summary measure: the measure field it updates, the measure it depends on,
 * and the period attributes to compare. calc decides whether the current and previous periods
 * agree on those attributes and stores the outcome in match. setRowMetaIndex resolves both field
 * names to positions in one row layout. Instances are serializable so they can travel inside the
 * calculation config.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 汇总表可计算度量
 * 有依赖关系：更新本身，需要另外一个度量的值
 */
public class CalcMeasure implements Serializable {
    private static final long serialVersionUID = -6438241830391147373L;

    // 更新的度量字段编码
    private String number;
    // 更新的度量字段索引
    private Integer index;
    // 依赖度量字段编码
    private String linkNumber;
    // 依赖度量字段索引
    private Integer linkIndex;
    // 需比较的期间属性字段编码：逗号分隔
    private String dimensionattrnb;
    // 是否匹配：当前期间与上一期间的属性值一致
    private Boolean match = Boolean.FALSE;

    public CalcMeasure() {
    }

    /**
     * Copies only the configuration. match, index and linkIndex are reset, so each copy is
     * evaluated and indexed afresh without touching the source.
     */
    public CalcMeasure(CalcMeasure calcMeasure) {
        this.number = calcMeasure.getNumber();
        this.linkNumber = calcMeasure.getLinkNumber();
        this.dimensionattrnb = calcMeasure.getDimensionattrnb();

        this.match = false;
        this.index = null;
        this.linkIndex = null;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getLinkNumber() {
        return linkNumber;
    }

    public void setLinkNumber(String linkNumber) {
        this.linkNumber = linkNumber;
    }

    public Integer getLinkIndex() {
        return linkIndex;
    }

    public String getDimensionattrnb() {
        return dimensionattrnb;
    }

    public void setDimensionattrnb(String dimensionattrnb) {
        this.dimensionattrnb = dimensionattrnb;
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b". Blank pieces are skipped
     * later by calc.
     */
    public String[] getDimensionattrnbArray() {
        return dimensionattrnb.split(",");
    }

    public Boolean getMatch() {
        return match;
    }

    /**
     * 判断当前期间与上一期间在各属性字段上的值是否一致
     *
     * @param rowCurrent  当前期间数据
     * @param rowPrevious 上一期间数据
     */
    public void calc(Map<String, Object> rowCurrent, Map<String, Object> rowPrevious) {
        // A blank attribute list leaves nothing to compare, so match becomes TRUE. Example:
        // attributes "a,b", current {a=1,b=2}, previous {a=1,b=3}; a agrees, b differs, so match
        // is FALSE. A key missing from a map reads as null, so two missing values count as equal.
        if (StringUtils.isNotBlank(dimensionattrnb)) {
            String[] array = this.getDimensionattrnbArray();
            for (String attr : array) {
                if (StringUtils.isNotBlank(attr) && !Objects.equals(rowPrevious.get(attr), rowCurrent.get(attr))) {
                    this.match = Boolean.FALSE;
                    return;
                }
            }
        }

        this.match = Boolean.TRUE;
    }

    public void setRowMetaIndex(RowMeta rowMeta) {
        // Must run before index or linkIndex is read; both stay null until then.
        this.index = rowMeta.getFieldIndex(getNumber(), true);
        this.linkIndex = rowMeta.getFieldIndex(getLinkNumber(), true);
    }
}
