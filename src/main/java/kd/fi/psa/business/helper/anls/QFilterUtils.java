/*
 * Combines two optional filters with AND, returning whichever one is non-null, or null when both
 * are.
 */
package kd.fi.psa.business.helper.anls;

import kd.bos.orm.query.QFilter;

public class QFilterUtils {
    public static QFilter joinFilter(QFilter filter1, QFilter filter2) {
        if (filter1 == null && filter2 == null) {
            return null;
        }
        if (filter1 == null) {
            return filter2;
        }
        return filter2 == null ? filter1 : filter1.and(filter2);
    }
}
