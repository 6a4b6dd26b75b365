// Stand-in for the host platform (internal): evaluates the DataSet engine's SQL-like expressions
// on the embedded database. The rows go into a temporary table of a connection of its own (column
// "c<i>" for field i, "rn" for the row position); field names in an expression become those
// columns, names of the parameter map become bound values, "!= null" and "= null" become "is not
// null" and "is null", and to_date('text', 'java pattern') becomes the parsed time.
package kd.bos.algo;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.Database;

public final class Expressions {
    private static final Set<String> NOT_ALIAS = new HashSet<>(Arrays.asList(
            "end", "null", "true", "false", "asc", "desc", "and", "or", "not", "then", "else", "when", "case", "is",
            "in", "like", "between"));
    private static final Set<String> OPERATOR_WORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "is", "in", "like", "then", "else", "when", "case", "between", "distinct", "select"));
    private static final Pattern TO_DATE_ARGS = Pattern.compile("\\(\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*\\)");

    private Expressions() {
    }

    /** The values of the expressions for each row, and their types. */
    static final class Evaluation {
        final DataType[] types;
        final List<Object[]> values;

        Evaluation(DataType[] types, List<Object[]> values) {
            this.types = types;
            this.values = values;
        }
    }

    /** Splits a list at its top-level commas (not inside quotes or parentheses). */
    public static List<String> splitTopLevel(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty() || !items.isEmpty()) {
            items.add(last);
        }
        return items;
    }

    /** The expression of a select item and its alias ("expr as alias" or "expr alias"), or null. */
    static String[] splitAlias(String item) {
        String text = item.trim();
        int depth = 0;
        boolean quoted = false;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && Character.isWhitespace(c)) {
                lastSpace = i;
            }
        }
        if (lastSpace < 0) {
            return new String[]{text, null};
        }
        String alias = text.substring(lastSpace + 1);
        if (!isIdentifier(alias) || NOT_ALIAS.contains(alias.toLowerCase())) {
            return new String[]{text, null};
        }
        String before = text.substring(0, lastSpace).trim();
        String lastWord = lastWord(before);
        if ("as".equalsIgnoreCase(lastWord)) {
            return new String[]{before.substring(0, before.length() - 2).trim(), alias};
        }
        char end = before.charAt(before.length() - 1);
        if ("=<>+-*/,(%|!".indexOf(end) >= 0 || (lastWord != null && OPERATOR_WORDS.contains(lastWord.toLowerCase()))) {
            return new String[]{text, null};
        }
        return new String[]{before, alias};
    }

    private static String lastWord(String text) {
        int i = text.length();
        while (i > 0 && isIdentifierPart(text.charAt(i - 1))) {
            i--;
        }
        if (i == text.length() || (i > 0 && (text.charAt(i - 1) == '.' || text.charAt(i - 1) == '\''))) {
            return null;
        }
        return text.substring(i);
    }

    private static boolean isIdentifier(String text) {
        if (text.isEmpty() || !isIdentifierStart(text.charAt(0))) {
            return false;
        }
        for (int i = 1; i < text.length(); i++) {
            if (!isIdentifierPart(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /** For each row, whether the condition is true (false when it is false or unknown). */
    static boolean[] test(RowMeta meta, List<Object[]> rows, String condition, Map<String, Object> params) {
        List<Object> binds = new ArrayList<>();
        String sql = "select \"rn\" from algo_rows where (" + toSql(condition, meta, params, binds) + ")";
        boolean[] result = new boolean[rows.size()];
        run(meta, rows, sql, binds, rs -> {
            while (rs.next()) {
                result[rs.getInt(1)] = true;
            }
            return null;
        });
        return result;
    }

    /** The values of the expressions for each row, in row order. */
    static Evaluation evaluate(RowMeta meta, List<Object[]> rows, List<String> exprs, Map<String, Object> params) {
        List<Object> binds = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < exprs.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append('(').append(toSql(exprs.get(i), meta, params, binds)).append(") as \"r").append(i).append('"');
        }
        sql.append(" from algo_rows order by \"rn\"");
        return run(meta, rows, sql.toString(), binds, rs -> {
            ResultSetMetaData resultMeta = rs.getMetaData();
            DataType[] types = new DataType[exprs.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = DataType.fromSqlType(resultMeta.getColumnType(i + 1));
            }
            List<Object[]> values = new ArrayList<>(rows.size());
            while (rs.next()) {
                Object[] row = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    row[i] = DataType.convertValue(types[i], rs.getObject(i + 1));
                }
                values.add(row);
            }
            return new Evaluation(types, values);
        });
    }

    private interface ResultReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private static <T> T run(RowMeta meta, List<Object[]> rows, String sql, List<Object> binds, ResultReader<T> reader) {
        try (Connection connection = DriverManager.getConnection(Database.URL, "sa", "")) {
            StringBuilder create = new StringBuilder("create local temporary table algo_rows (");
            StringBuilder insert = new StringBuilder("insert into algo_rows values (");
            for (int i = 0; i < meta.getFieldCount(); i++) {
                create.append("\"c").append(i).append("\" ").append(meta.getDataType(i).getColumnType()).append(", ");
                insert.append("?, ");
            }
            create.append("\"rn\" integer)");
            insert.append("?)");
            try (Statement statement = connection.createStatement()) {
                statement.execute(create.toString());
            }
            if (!rows.isEmpty()) {
                try (PreparedStatement ps = connection.prepareStatement(insert.toString())) {
                    int n = meta.getFieldCount();
                    for (int r = 0; r < rows.size(); r++) {
                        Object[] values = new Object[n + 1];
                        Object[] row = rows.get(r);
                        for (int i = 0; i < n; i++) {
                            values[i] = DataType.convertValue(meta.getDataType(i), row[i]);
                        }
                        values[n] = r;
                        Database.bind(ps, values);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                Database.bind(ps, binds.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    return reader.read(rs);
                }
            }
        } catch (SQLException e) {
            throw new AlgoException(e.getMessage(), e);
        }
    }

    /** The expression in the database's SQL, reading the fields of the meta from the table. */
    static String toSql(String expr, RowMeta meta, Map<String, Object> params, List<Object> binds) {
        StringBuilder out = new StringBuilder();
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'' || c == '"') {
                int j = i + 1;
                StringBuilder literal = new StringBuilder();
                while (j < n) {
                    char d = expr.charAt(j);
                    if (d == c) {
                        if (j + 1 < n && expr.charAt(j + 1) == c) {
                            literal.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    literal.append(d);
                    j++;
                }
                out.append('\'').append(literal.toString().replace("'", "''")).append('\'');
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                out.append(expr, i, j);
                i = j;
            } else if (isIdentifierStart(c)) {
                int j = i;
                while (j < n && (isIdentifierPart(expr.charAt(j))
                        || (expr.charAt(j) == '.' && j + 1 < n && isIdentifierStart(expr.charAt(j + 1))))) {
                    j++;
                }
                String token = expr.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(expr.charAt(k))) {
                    k++;
                }
                if (k < n && expr.charAt(k) == '(') {
                    if ("to_date".equalsIgnoreCase(token)) {
                        Matcher matcher = TO_DATE_ARGS.matcher(expr);
                        if (matcher.find(k) && matcher.start() == k) {
                            binds.add(parseDate(matcher.group(1), matcher.group(2)));
                            out.append('?');
                            i = matcher.end();
                            continue;
                        }
                        token = "parsedatetime";
                    }
                    out.append(token);
                    i = j;
                    continue;
                }
                int index = meta.getFieldIndex(token, false);
                if (params != null && params.containsKey(token)) {
                    boolean enclosed = k < n && expr.charAt(k) == ')' && lastNonSpace(out) == '(';
                    appendParam(out, params.get(token), binds, enclosed);
                } else if (index >= 0) {
                    out.append("\"c").append(index).append('"');
                } else if ("null".equalsIgnoreCase(token)) {
                    appendNull(out);
                } else {
                    out.append(token);
                }
                i = j;
            } else if (c == '=' && i + 1 < n && expr.charAt(i + 1) == '=') {
                out.append('=');
                i += 2;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static void appendNull(StringBuilder out) {
        int end = out.length();
        while (end > 0 && Character.isWhitespace(out.charAt(end - 1))) {
            end--;
        }
        String before = out.substring(0, end);
        if (before.endsWith("!=") || before.endsWith("<>")) {
            out.setLength(end - 2);
            out.append(" is not null");
        } else if (before.endsWith("=") && !before.endsWith("<=") && !before.endsWith(">=")) {
            out.setLength(end - 1);
            out.append(" is null");
        } else {
            out.append("null");
        }
    }

    private static char lastNonSpace(StringBuilder out) {
        for (int i = out.length() - 1; i >= 0; i--) {
            if (!Character.isWhitespace(out.charAt(i))) {
                return out.charAt(i);
            }
        }
        return 0;
    }

    /** A value as '?'; a collection or an array as a list of them, in parentheses unless already {@code enclosed}. */
    private static void appendParam(StringBuilder out, Object value, List<Object> binds, boolean enclosed) {
        List<Object> values = null;
        if (value instanceof Collection) {
            values = new ArrayList<>((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            values = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        }
        if (values == null) {
            binds.add(value);
            out.append('?');
            return;
        }
        if (values.isEmpty()) {
            out.append(enclosed ? "select null where false" : "(select null where false)");
            return;
        }
        out.append(enclosed ? "" : "(");
        for (int i = 0; i < values.size(); i++) {
            out.append(i == 0 ? "?" : ", ?");
            binds.add(values.get(i));
        }
        out.append(enclosed ? "" : ")");
    }

    private static Timestamp parseDate(String text, String pattern) {
        try {
            return new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
        } catch (ParseException e) {
            throw new AlgoException("to_date cannot parse '" + text + "' as " + pattern, e);
        }
    }
}
