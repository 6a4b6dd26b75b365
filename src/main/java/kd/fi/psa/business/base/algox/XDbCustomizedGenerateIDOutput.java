/*
 * Inserts the rows written like XDbCustomizedOutput, giving each row whose first column (its id)
 * is empty or zero a new id of the table.
 */
package kd.fi.psa.business.base.algox;

import kd.bos.db.DB;

public class XDbCustomizedGenerateIDOutput extends XDbCustomizedOutput {
    private static final long serialVersionUID = 1L;

    public XDbCustomizedGenerateIDOutput(XSQLBuilder builder) {
        super(builder);
    }

    @Override
    public void write(Object[] values) {
        Object id = values.length > 0 ? values[0] : null;
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            values = values.clone();
            values[0] = DB.genGlobalLongId();
        }
        super.write(values);
    }
}
