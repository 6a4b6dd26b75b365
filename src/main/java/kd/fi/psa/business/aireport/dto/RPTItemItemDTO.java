/*
 * Holds one report item row: the constructor copies the item number and name from the reportitem
 * reference of a loaded DynamicObject, while the four BigDecimal amounts start as null. The
 * amounts are set only through their setters, and plain getters expose every field; the class is
 * Serializable with a fixed serialVersionUID.
 */
package kd.fi.psa.business.aireport.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 智能财报子单据行
 */
public class RPTItemItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    //路径编号
    private String itemNumber;
    //路径名称
    private String itemName;

    //本期
    private BigDecimal periodBaseAmount;
    // 本位币发生额
    private BigDecimal periodAmount;
    //参考值
    private BigDecimal benchmarksBaseAmount;
    //单据币发生额
    private BigDecimal benchmarksAmount;

    /**
     * Reads only reportitem.number and reportitem.name, so the row must carry a reportitem
     * reference; no amount is read here, and every BigDecimal field stays null until a setter
     * fills it.
     */
    public RPTItemItemDTO(DynamicObject data) {
        this.itemNumber = data.getString("reportitem.number");
        this.itemName = data.getString("reportitem.name");
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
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

    public BigDecimal getBenchmarksBaseAmount() {
        return benchmarksBaseAmount;
    }

    public void setBenchmarksBaseAmount(BigDecimal benchmarksBaseAmount) {
        this.benchmarksBaseAmount = benchmarksBaseAmount;
    }

    public BigDecimal getBenchmarksAmount() {
        return benchmarksAmount;
    }

    public void setBenchmarksAmount(BigDecimal benchmarksAmount) {
        this.benchmarksAmount = benchmarksAmount;
    }
}
