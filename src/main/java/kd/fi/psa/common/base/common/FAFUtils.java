/*
 * Small helpers shared across the analysis application.
 */
package kd.fi.psa.common.base.common;

import java.util.AbstractMap;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;

public class FAFUtils {

    /**
     * Unchecked cast to whatever type the call site expects; a wrong guess fails where the value is
     * used, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        return (T) value;
    }

    /**
     * The path of a property from its entity (key: "name" on the header, "entry.name" in an entry)
     * and the name of the entity or entry that holds it (value).
     */
    public static AbstractMap.SimpleEntry<String, String> getPathPropertyName(IDataEntityProperty property) {
        DynamicObjectType parent = property.getParent();
        if (parent == null || parent instanceof MainEntityType) {
            return new AbstractMap.SimpleEntry<>(property.getName(), parent == null ? null : parent.getName());
        }
        return new AbstractMap.SimpleEntry<>(parent.getName() + "." + property.getName(), parent.getName());
    }

    /**
     * The field that holds the full text of a large text field.
     */
    public static String bigTextField(String field) {
        return field + "_tag";
    }

    /**
     * The field's value, or null when the record is null or has no such field.
     */
    public static Object safeGet(DynamicObject dynamicObject, String field) {
        if (dynamicObject == null || !dynamicObject.containsProperty(field)) {
            return null;
        }
        return dynamicObject.get(field);
    }

    /**
     * A business exception to throw for the failure: a platform exception as it is, any other with
     * its message.
     */
    public static RuntimeException bizExption(Exception ex) {
        if (ex instanceof KDException) {
            return (KDException) ex;
        }
        return new KDBizException(ex, new ErrorCode("psa.exception", String.valueOf(ex.getMessage())));
    }

    /**
     * A business exception whose message is the text followed by the failure's message.
     */
    public static RuntimeException bizExption(String message, Exception ex) {
        return new KDBizException(ex, new ErrorCode("psa.exception", message + ex.getMessage()));
    }

    /**
     * Throws a business exception whose message is the text followed by the failure's message.
     */
    public static void throwEx(String message, Exception ex) {
        throw bizExption(message, ex);
    }

    /**
     * The failure's message as shown to the user; an exception without a message is named by its
     * class.
     */
    public static String getExceptionTipMessage(Exception ex) {
        String message = ex.getMessage();
        return message == null || message.trim().isEmpty() ? ex.getClass().getSimpleName() : message;
    }

    /**
     * The field within the range, each bound included; an open bound leaves that side unlimited.
     */
    public static QFilter timeSection(String field, FAFDateRange range) {
        Date start = range.getStartDate(), end = range.getEndDate();
        if (start != null && end != null) {
            return new QFilter(field, ">=", start).and(new QFilter(field, "<=", end));
        } else if (start != null) {
            return new QFilter(field, ">=", start);
        } else if (end != null) {
            return new QFilter(field, "<=", end);
        }
        return QFilter.of("1=1");
    }

    /**
     * A copy of the map with text keys (nested maps alike), as a service hands it on.
     */
    public static Map<String, Object> convert(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object value = entry.getValue() instanceof Map ? convert((Map<?, ?>) entry.getValue()) : entry.getValue();
                result.put(String.valueOf(entry.getKey()), value);
            }
        }
        return result;
    }
}
