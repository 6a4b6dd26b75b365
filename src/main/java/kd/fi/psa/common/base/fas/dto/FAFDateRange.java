/*
 * A date range of an index calculation, either bound may be open (null). The local dates are the
 * bounds' calendar days in the default time zone. toDate reads a parameter given as text, either
 * a day ("2024-03-31") or a day and time ("2024-03-31 12:00:00").
 */
package kd.fi.psa.common.base.fas.dto;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class FAFDateRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Date startDate;
    private final Date endDate;

    public FAFDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public LocalDate getStartLocalDate() {
        return toLocalDate(startDate);
    }

    public LocalDate getEndLocalDate() {
        return toLocalDate(endDate);
    }

    private static LocalDate toLocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date toDate(String text) {
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException(String.format("date format error: %s", text));
        }
    }
}
