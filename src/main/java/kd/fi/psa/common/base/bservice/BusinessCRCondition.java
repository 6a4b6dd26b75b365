/*
 * A dimension condition of an index on the rows of its model's entity, kept as JSON
 * {"expression": "..."}: a boolean formula over the entity's fields, such as
 * "org.id in (1, 2) and amount > 0". It filters rows one by one (getExpression with its symbol
 * fields) or, as the same text, in the query (getConditionQFilter).
 */
package kd.fi.psa.common.base.bservice;

import kd.bos.orm.query.QFilter;

public class BusinessCRCondition extends BusinessCRFormula {
    private static final long serialVersionUID = 1L;

    public BusinessCRCondition(String entityNumber, String json) {
        super(json);
    }

    /**
     * The condition as a query filter, or null when there is none.
     */
    public QFilter getConditionQFilter() {
        return isEmpty() ? null : QFilter.of(getExpression());
    }
}
