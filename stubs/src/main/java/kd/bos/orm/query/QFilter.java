// Stand-in for the host platform: a query condition on an entity property (property, compare
// operator, value), or a raw expression, joined to further conditions with and/or. The joined
// conditions apply left to right: a.or(b).and(c) means (a OR b) AND c.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String AND = "AND";
    public static final String OR = "OR";

    private String property;
    private String cp;
    private Object value;
    /** A raw expression made by {@link #of}, with its '?' parameters; null for a property condition. */
    private String expression;
    private Object[] parameters;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    private QFilter() {
    }

    public static QFilter of(String expression, Object... parameters) {
        QFilter filter = new QFilter();
        filter.expression = expression;
        filter.parameters = parameters == null ? new Object[0] : parameters;
        return filter;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(OR, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter();
        copy.property = property;
        copy.cp = cp;
        copy.value = value;
        copy.expression = expression;
        copy.parameters = parameters;
        for (Nest nest : nests) {
            copy.nests.add(new Nest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public List<Nest> getNests() {
        return nests;
    }

    /** The value as a list, for the "in" family of operators. */
    public List<Object> getValues() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        List<Object> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expression != null) {
            sb.append(expression);
        } else if (QCP.in.equals(cp) || QCP.not_in.equals(cp)) {
            sb.append(property).append(' ').append(cp).append(' ').append(getValues());
        } else if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            sb.append(property).append(' ').append(cp);
        } else {
            sb.append(property).append(' ').append(cp).append(' ').append(value instanceof String ? "'" + value + "'" : value);
        }
        for (Nest nest : nests) {
            sb.insert(0, '(').append(") ").append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return sb.toString();
    }

    /** A condition joined to this one, with its operator. */
    public static final class Nest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
