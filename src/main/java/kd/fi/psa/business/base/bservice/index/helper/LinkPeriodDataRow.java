/*
 * Holds one queried period together with its position-based keys. The key built for index i plus
 * an offset equals the current key of the same-level row that many places later in the list.
 */
package kd.fi.psa.business.base.bservice.index.helper;

public class LinkPeriodDataRow {

    private final Long id;

    private final Integer level;

    private final int periodyear;

    private final int periodnumber;

    public LinkPeriodDataRow(Integer level, Long id, int periodyear, int periodnumber) {
        this.level = level;
        this.id = id;
        this.periodyear = periodyear;
        this.periodnumber = periodnumber;
    }

    public Long getId() {
        return id;
    }

    public String getOffsetKey(int index, int offset) {
        return level + "-" + (index + offset);
    }

    public String getCurrKey(int i) {
        return level + "-" + i;
    }

    @Override
    public String toString() {
        return "FASPeriodDTO{" + "id=" + id + ", level=" + level + ", periodyear=" + periodyear
            + ", periodnumber=" + periodnumber + '}';
    }
}
