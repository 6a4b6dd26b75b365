/*
 * Carries the parameters of a view-source request: the analysis model, entry, sub-task execution
 * log and accounting period ids, lists of organization and account ids, two JSON filter strings,
 * and flags for number display and for showing only the intermediate calculation process. It holds
 * no logic. Every field is a plain property read and written through its getter and setter. The
 * class is Serializable, so instances can be written with Java serialization.
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.io.Serializable;
import java.util.List;

/**
 * @description: 查看来源 DTO
 */
public class FAFReviewSourceDTO implements Serializable {
	/**
	 * The serial version is fixed, so serialized instances stay readable as long as this value is
	 * left unchanged.
	 */
	private static final long serialVersionUID = -7820401635044203681L;
	/**
	 * 分析模型
	 */
	private long modelId;

	/**
	 * 分录ID
	 */
	private long detailId;
	/**
	 * 子任务执行记录ID
	 */
	private long subExecLogId;
	/**
	 * 是否使用客户使用的数字
	 */
	private boolean showNumber;

	/**
	 * 会计期间
	 */
	private long periodId;

	/**
	 * 是否明细跟踪，只看中间过程
	 */
	private boolean onlyShowProcessBefore;

	/**
	 * 组织
	 */
	private List<Long> orgIds;

	/**
	 * 科目
	 */
	private List<Long> accountIds;

	/**
	 * 自定义参数
	 */
	private String customFilterJson;
	/**
	 * 维度及值
	 */
	private String dimFilterValueJson;

	/**
	 * 是否明细跟踪，机算后，赋值，判断是否只看中间计算过程
	 */
	private boolean onlyShowProcessAfter;

	/**
	 * The ids are primitive longs, so an id that was never set reads as 0 rather than null, and an
	 * unset flag reads as false.
	 */
	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public long getDetailId() {
		return detailId;
	}

	public void setDetailId(long detailId) {
		this.detailId = detailId;
	}

	public long getSubExecLogId() {
		return subExecLogId;
	}

	public void setSubExecLogId(long subExecLogId) {
		this.subExecLogId = subExecLogId;
	}

	public boolean isShowNumber() {
		return showNumber;
	}

	public void setShowNumber(boolean showNumber) {
		this.showNumber = showNumber;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public boolean isOnlyShowProcessBefore() {
		return onlyShowProcessBefore;
	}

	public void setOnlyShowProcessBefore(boolean onlyShowProcessBefore) {
		this.onlyShowProcessBefore = onlyShowProcessBefore;
	}

	public List<Long> getOrgIds() {
		return orgIds;
	}

	/**
	 * The setter stores the caller's list reference itself, so later changes to that list are seen
	 * through getOrgIds; the account id list behaves the same way.
	 */
	public void setOrgIds(List<Long> orgIds) {
		this.orgIds = orgIds;
	}

	public List<Long> getAccountIds() {
		return accountIds;
	}

	public void setAccountIds(List<Long> accountIds) {
		this.accountIds = accountIds;
	}

	public String getCustomFilterJson() {
		return customFilterJson;
	}

	public void setCustomFilterJson(String customFilterJson) {
		this.customFilterJson = customFilterJson;
	}

	public String getDimFilterValueJson() {
		return dimFilterValueJson;
	}

	public void setDimFilterValueJson(String dimFilterValueJson) {
		this.dimFilterValueJson = dimFilterValueJson;
	}

	public boolean isOnlyShowProcessAfter() {
		return onlyShowProcessAfter;
	}

	public void setOnlyShowProcessAfter(boolean onlyShowProcessAfter) {
		this.onlyShowProcessAfter = onlyShowProcessAfter;
	}
}
