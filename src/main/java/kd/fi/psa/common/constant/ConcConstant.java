/*
 * Constants of the contract extraction: the status a contract bill must have to be extracted,
 * the audited status C that every other extraction source also requires.
 */
package kd.fi.psa.common.constant;

import kd.bos.orm.query.QFilter;

public class ConcConstant {
    /**
     * 合同状态：已审核
     */
    public static final QFilter contStatusFilter = new QFilter("billstatus", "=", "C");
}
