/*
 * Response container for the report: metadata with human-readable names for the request, three
 * result lists, and a success flag with a message. The param constructor validates the request,
 * appending one message for each missing or unknown field. Only when no message was collected does
 * it query the organization and period names to fill metadata. The lists always start empty and
 * are exposed directly through getters, so callers fill them in place; there are no setters for
 * them.
 */
package kd.fi.psa.business.aireport.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.enums.RPTItemBenchmarksEnum;
import kd.fi.psa.common.enums.RPTItemUnitEnum;

public class RPTItemFasindexResult implements Serializable {

    private static final long serialVersionUID = 1913523791631969984L;
    /**
     * 参数
     */
    private RPTItemFasindexParamDTO metadata;

    /**
     * 财务指标
     */
    private List<RPTItemFasIndexDTO> fasindexes;

    /**
     * 资产负债表科目
     */
    private List<RPTItemBalanceItemDTO> balanceSheetItems;

    /**
     * 利润表、现金流量表科目
     */
    private List<RPTItemIncomeFlowItemDTO> incomeAndCashFlowItems;

    /**
     * 是否生成成功
     */
    private boolean success = true;

    /**
     * 报错信息
     */
    private String message;

    /**
     * The lists are created here, so they are never null, even when validation fails.
     */
    public RPTItemFasindexResult() {
        this.fasindexes = new ArrayList<>(8);
        this.balanceSheetItems = new ArrayList<>(8);
        this.incomeAndCashFlowItems = new ArrayList<>(8);
    }

    public RPTItemFasindexResult(RPTItemFasindexParam param) {
        // this() runs first so the lists exist before any validation outcome.
        this();
        StringBuilder sb = new StringBuilder();
        // A null param produces one message and skips all field checks.
        if (ObjectUtils.isEmpty(param)) {
            sb.append("param is null.");
        } else {
            if (ObjectUtils.isEmpty(param.getFasindexIds())) {
                sb.append("fasindexIds is null.");
            }
            // Ids of 0 or below are rejected, so the default 0 of a long counts as unset.
            if (param.getOrgId() <= 0) {
                sb.append("orgId is null.");
            }
            if (param.getPeriodId() <= 0) {
                sb.append("periodId is null.");
            }
            // benchmarks must be non-empty and must resolve through RPTItemBenchmarksEnum.getEnum.
            if (ObjectUtils.isEmpty(param.getBenchmarks()) || ObjectUtils.isEmpty(RPTItemBenchmarksEnum.getEnum(param.getBenchmarks()))) {
                sb.append("benchmarks is null.");
            }
            // unitDivide passes only if RPTItemUnitEnum.getEnum resolves it to a known unit.
            if (ObjectUtils.isEmpty(param.getUnitDivide()) || ObjectUtils.isEmpty(RPTItemUnitEnum.getEnum(param.getUnitDivide()))) {
                sb.append("unitDivide is null.");
            }
        }
        // Messages are concatenated without separators. For example, both ids at 0 give "orgId is
        // null.periodId is null.".
        if (ObjectUtils.isEmpty(sb)) {
            // initByParam runs only after the enum lookups have succeeded, so its
            // getEnum(...).getName() calls operate on values that were already validated.
            this.initByParam(param);
        } else {
            // success is true by default and is set false only here. On failure, metadata stays
            // null.
            this.success = false;
            this.message = sb.toString();
        }
    }

    private void initByParam(RPTItemFasindexParam param) {
        RPTItemFasindexParamDTO paramDTO = new RPTItemFasindexParamDTO();
        // 设置组织名称
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter("id", "=", param.getOrgId()).toArray());
        if (!ObjectUtils.isEmpty(org)) {
            paramDTO.setOrgName(org.getString("name"));
        }

        // 设置期间名称
        DynamicObject period = QueryServiceHelper.queryOne("psa_analysisperiod", "id,name", new QFilter("id", "=", param.getPeriodId()).toArray());
        if (!ObjectUtils.isEmpty(period)) {
            paramDTO.setPeriodName(period.getString("name"));
        }
        paramDTO.setBenchmarksName(RPTItemBenchmarksEnum.getEnum(param.getBenchmarks()).getName());
        paramDTO.setUnitName(RPTItemUnitEnum.getEnum(param.getUnitDivide()).getName());
        this.metadata = paramDTO;
    }

    public RPTItemFasindexParamDTO getMetadata() {
        return metadata;
    }

    public void setMetadata(RPTItemFasindexParamDTO metadata) {
        this.metadata = metadata;
    }

    public List<RPTItemBalanceItemDTO> getBalanceSheetItems() {
        return balanceSheetItems;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<RPTItemFasIndexDTO> getFasindexes() {
        return fasindexes;
    }

    public List<RPTItemIncomeFlowItemDTO> getIncomeAndCashFlowItems() {
        return incomeAndCashFlowItems;
    }
}
