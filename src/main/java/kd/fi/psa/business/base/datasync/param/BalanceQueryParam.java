/*
 * A query of the general-ledger balance service for one org and one period: the accounts (each
 * with the assist groups to break it down by, null for none), the account table, the book type,
 * the fields to select, and whether profit-and-loss carry-over amounts are subtracted.
 */
package kd.fi.psa.business.base.datasync.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BalanceQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long periodId;
    private Map<Long, Set<Long>> accountAssgrp = new LinkedHashMap<>();
    private Long accountTableId;
    private Long bookTypeId;
    private List<String> selector = new ArrayList<>();
    private boolean substractPL;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Map<Long, Set<Long>> getAccountAssgrp() {
        return accountAssgrp;
    }

    public void setAccountAssgrp(Long accountId, Set<Long> assgrpIds) {
        this.accountAssgrp.put(accountId, assgrpIds);
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public List<String> getSelector() {
        return selector;
    }

    public void addSelector(String field) {
        this.selector.add(field);
    }

    public boolean isSubstractPL() {
        return substractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }
}
