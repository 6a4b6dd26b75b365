// Stand-in for the host platform's ORM: maps each entity to its tables on the embedded database (table
// "t_<entity>" or its alias, column "f<field>", entries and multi-select fields in child tables) and
// turns property paths, select strings, QFilters and order strings into SQL with parameters. Saving a
// record read from the database writes only the properties changed since and deletes only the entry
// rows removed since, so that two saves of one record's different parts both hold.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Expressions;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final String PARENT_COLUMN = "fid";

    private OrmStore() {
    }

    // ---------------------------------------------------------------- tables

    /** Creates the entity's tables, or adds the columns they lack. */
    public static void createTables(DynamicObjectType type) {
        createTable(type, type.getParent() != null);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                createTables(((DynamicCollectionProperty) property).getItemType());
            }
        }
    }

    /** Drops the entity's tables. */
    public static void dropTables(DynamicObjectType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                dropTables(((DynamicCollectionProperty) property).getItemType());
            }
        }
        Database.execute("drop table if exists " + type.getAlias());
    }

    private static void createTable(DynamicObjectType type, boolean child) {
        Map<String, String> columns = new LinkedHashMap<>();
        DynamicProperty key = type.getPrimaryKey();
        columns.put(key.getAlias(), sqlType(key) + " primary key");
        if (child) {
            columns.put(PARENT_COLUMN, "bigint");
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (isColumn(property) && !columns.containsKey(property.getAlias())) {
                columns.put(property.getAlias(), sqlType(property) + (isText(property) ? " default ' '" : ""));
            }
        }
        StringBuilder ddl = new StringBuilder("create table if not exists ").append(type.getAlias()).append(" (");
        int i = 0;
        for (Map.Entry<String, String> column : columns.entrySet()) {
            ddl.append(i++ == 0 ? "" : ", ").append(column.getKey()).append(' ').append(column.getValue());
        }
        Database.execute(ddl.append(')').toString());
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!column.getValue().contains("primary key")) {
                Database.execute("alter table " + type.getAlias() + " add column if not exists " + column.getKey() + " " + column.getValue());
            }
        }
    }

    /** A text field: stored as a single space when it is empty or never set, as the platform's filters expect. */
    private static boolean isText(IDataEntityProperty property) {
        return !(property instanceof DynamicComplexProperty) && property.getPropertyType() == String.class;
    }

    static boolean isColumn(IDataEntityProperty property) {
        return !(property instanceof DynamicCollectionProperty) && property.getAlias() != null && !property.getAlias().isEmpty();
    }

    private static String sqlType(IDataEntityProperty property) {
        Class<?> type = property instanceof DynamicComplexProperty ? keyType(property) : property.getPropertyType();
        if (type == Long.class) {
            return "bigint";
        }
        if (type == Integer.class) {
            return "int";
        }
        if (type == BigDecimal.class) {
            return "decimal(38,10)";
        }
        if (type == Boolean.class) {
            return "boolean";
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return "timestamp";
        }
        return "varchar";
    }

    // ---------------------------------------------------------------- queries

    /** A query being built: its joins (one per property path) and its parameters. */
    static final class SqlQuery {
        final DynamicObjectType root;
        final Map<String, String> joinAliases = new HashMap<>();
        final StringBuilder joins = new StringBuilder();
        final List<Object> params = new ArrayList<>();

        SqlQuery(DynamicObjectType root) {
            this.root = root;
        }

        String from() {
            return root.getAlias() + " t0" + joins;
        }

        String join(String path, DynamicObjectType type, String on) {
            String alias = joinAliases.get(path);
            if (alias == null) {
                alias = "t" + (joinAliases.size() + 1);
                joinAliases.put(path, alias);
                joins.append(" left join ").append(type.getAlias()).append(' ').append(alias).append(" on ").append(on.replace("$", alias));
            }
            return alias;
        }
    }

    /** A resolved property path: its SQL column and the property that gives its type. */
    static final class Column {
        final String sql;
        final IDataEntityProperty property;

        Column(String sql, IDataEntityProperty property) {
            this.sql = sql;
            this.property = property;
        }

        Class<?> javaType() {
            if (property instanceof DynamicComplexProperty) {
                return keyType(property);
            }
            if (property instanceof DynamicCollectionProperty) {
                return Long.class;
            }
            return property.getPropertyType();
        }
    }

    static Column resolve(SqlQuery query, String path) {
        String[] segments = path.trim().split("\\.");
        DynamicObjectType type = query.root;
        String alias = "t0";
        StringBuilder walked = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            IDataEntityProperty property = type.getProperties().get(segment);
            if (property == null && segment.endsWith("_id")) {
                IDataEntityProperty ref = type.getProperties().get(segment.substring(0, segment.length() - 3));
                if (ref instanceof DynamicComplexProperty && last) {
                    return new Column(alias + "." + ref.getAlias(), ref);
                }
            }
            if (property == null && type == query.root) {
                // A field of an entry may be named without its entry.
                for (IDataEntityProperty entry : type.getProperties()) {
                    if (entry instanceof DynamicCollectionProperty && !(entry instanceof MulBasedataProp)
                            && ((DynamicCollectionProperty) entry).getItemType().getProperties().get(segment) != null) {
                        DynamicObjectType itemType = ((DynamicCollectionProperty) entry).getItemType();
                        alias = joinChild(query, entry.getName(), itemType, alias, type);
                        type = itemType;
                        walked.append(entry.getName()).append('.');
                        property = itemType.getProperties().get(segment);
                        break;
                    }
                }
            }
            if (property == null) {
                throw new NoSuchPropertyException("实体" + query.root.getName() + "中不存在属性" + path);
            }
            walked.append(segment);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                alias = joinChild(query, walked.toString(), itemType, alias, type);
                type = itemType;
                if (last) {
                    return new Column(alias + "." + itemType.getPrimaryKey().getAlias(), itemType.getPrimaryKey());
                }
            } else if (property instanceof DynamicComplexProperty) {
                if (last || (i == segments.length - 2 && "id".equals(segments[i + 1]))) {
                    return new Column(alias + "." + property.getAlias(), property);
                }
                MainEntityType refType = EntityMetadataCache.getDataEntityType(refEntity(property));
                String on = "$.fid = " + alias + "." + property.getAlias();
                alias = query.join(walked.toString(), refType, on);
                type = refType;
            } else if (last) {
                return new Column(alias + "." + property.getAlias(), property);
            } else {
                throw new NoSuchPropertyException("实体" + query.root.getName() + "中不存在属性" + path);
            }
            walked.append('.');
        }
        throw new NoSuchPropertyException(path);
    }

    private static String joinChild(SqlQuery query, String path, DynamicObjectType itemType, String parentAlias, DynamicObjectType parentType) {
        String on = "$." + PARENT_COLUMN + " = " + parentAlias + "." + parentType.getPrimaryKey().getAlias();
        return query.join(path, itemType, on);
    }

    static String refEntity(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        // a flex field holds the id of its value combination, an item-class field the id of a record
        // of the entity its type field names: neither refers to one entity
        return null;
    }

    /** The type of the key of the records a reference points at: Long, or String for an entity keyed by number. */
    static Class<?> keyType(IDataEntityProperty property) {
        String entity = refEntity(property);
        return entity != null && EntityMetadataCache.exists(entity)
                && EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getPropertyType() == String.class ? String.class : Long.class;
    }

    /** The SQL condition of the filters, joined with and; "1=1" when there are none. */
    static String where(SqlQuery query, QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    sb.append(sb.length() == 0 ? "" : " and ").append('(').append(condition(query, filter)).append(')');
                }
            }
        }
        return sb.length() == 0 ? "1=1" : sb.toString();
    }

    private static String condition(SqlQuery query, QFilter filter) {
        String sql = leaf(query, filter);
        for (QFilter.Nest nest : filter.getNests()) {
            sql = "(" + sql + ") " + nest.getOp() + " (" + condition(query, nest.getFilter()) + ")";
        }
        return sql;
    }

    private static String leaf(SqlQuery query, QFilter filter) {
        if (filter.getExpression() != null) {
            Collections.addAll(query.params, filter.getParameters());
            return expression(query, filter.getExpression());
        }
        Column resolved = resolve(query, filter.getProperty());
        String column = resolved.sql;
        String cp = filter.getCP();
        Object value = filter.getValue();
        if (resolved.javaType() == Boolean.class && ("0".equals(value) || "1".equals(value))) {
            // A check box compares with "0" or "1", as the platform stores it.
            value = "1".equals(value);
        }
        switch (cp) {
            case QCP.is_null:
                return column + " is null";
            case QCP.is_notnull:
                return column + " is not null";
            case QCP.in:
            case QCP.not_in:
                List<Object> values = filter.getValues();
                if (values.isEmpty()) {
                    return QCP.in.equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(column).append(' ').append(cp).append(" (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    query.params.add(toDb(values.get(i)));
                }
                return sb.append(')').toString();
            case QCP.equals:
                if (value == null) {
                    return column + " is null";
                }
                break;
            case QCP.not_equals:
            case "<>":
                if (value == null) {
                    return column + " is not null";
                }
                cp = "<>";
                break;
            case QCP.large_than:
            case QCP.large_equals:
            case QCP.less_than:
            case QCP.less_equals:
            case QCP.like:
            case QCP.not_like:
                break;
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
        query.params.add(toDb(value));
        return column + " " + cp + " ?";
    }

    /** The value as it is stored in a column. */
    static Object toDb(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    static String orderBy(SqlQuery query, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" order by ");
        int i = 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            sb.append(i++ == 0 ? "" : ", ").append(resolve(query, parts[0]).sql);
            if (parts.length > 1) {
                sb.append(' ').append(parts[1]);
            }
        }
        return sb.toString();
    }

    static String limit(int top) {
        return top > 0 ? " limit " + top : "";
    }

    /** One selected item: the property path and the name it is given. */
    public static final class SelectItem {
        public final String path;
        public final String name;

        SelectItem(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    private static final Set<String> SQL_WORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end", "is",
            "null", "not", "and", "or", "in", "like", "true", "false", "between"));

    /** A raw expression (of a select item or a filter) as SQL: each field path in it becomes its column; SQL words, functions and quoted text stay as written. */
    static String expression(SqlQuery query, String text) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\'') {
                int end = text.indexOf('\'', i + 1);
                end = end < 0 ? text.length() - 1 : end;
                sb.append(text, i, end + 1);
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_' || text.charAt(end) == '.')) {
                    end++;
                }
                String word = text.substring(i, end);
                String rest = text.substring(end).trim();
                if (SQL_WORDS.contains(word.toLowerCase()) || rest.startsWith("(")) {
                    sb.append(word);
                } else {
                    try {
                        sb.append(resolve(query, word).sql);
                    } catch (NoSuchPropertyException e) {
                        sb.append(word);
                    }
                }
                i = end;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** The Java type of a JDBC column type. */
    static Class<?> javaType(int jdbcType) {
        switch (jdbcType) {
            case java.sql.Types.BIGINT:
                return Long.class;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return Integer.class;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return BigDecimal.class;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return Boolean.class;
            case java.sql.Types.DATE:
                return java.sql.Date.class;
            case java.sql.Types.TIMESTAMP:
                return java.util.Date.class;
            default:
                return String.class;
        }
    }

    public static List<SelectItem> parseSelect(String select) {
        List<SelectItem> items = new ArrayList<>();
        for (String item : Expressions.splitTopLevel(select)) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            if (parts.length == 1) {
                // "path alias" or "(expression) alias" or "case ... end alias"
                int space = text.lastIndexOf(' ');
                String head = space < 0 ? text : text.substring(0, space).trim();
                if (space > 0 && text.substring(space + 1).matches("\\w+")
                        && (head.matches("[\\w.]+") || head.endsWith(")") || head.toLowerCase().endsWith(" end"))) {
                    parts = new String[]{head, text.substring(space + 1)};
                }
            }
            items.add(new SelectItem(parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()));
        }
        return items;
    }

    /** The rows of a flat query: one value per selected item, in the items' order. */
    public static final class QueryResult {
        public final List<String> names = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    public static QueryResult query(String entityName, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        SqlQuery query = new SqlQuery(type);
        QueryResult result = new QueryResult();
        StringBuilder columns = new StringBuilder();
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (SelectItem item : parseSelect(select)) {
            if (!item.path.matches("[\\w.]+")) {
                // an expression over the entity's fields; its type is the one the database gives
                columns.append(columns.length() == 0 ? "" : ", ").append(expression(query, item.path));
                result.names.add(item.name);
                result.types.add(null);
                properties.add(null);
                continue;
            }
            Column column = resolve(query, item.path);
            columns.append(columns.length() == 0 ? "" : ", ").append(column.sql);
            result.names.add(item.name);
            result.types.add(column.javaType());
            properties.add(column.property);
        }
        String where = where(query, filters);
        String sql = "select " + columns + " from " + query.from() + " where " + where + orderBy(query, orderBy) + limit(top);
        Database.Result dbResult = Database.query(sql, query.params.toArray());
        for (int i = 0; i < result.types.size(); i++) {
            if (result.types.get(i) == null) {
                result.types.set(i, javaType(dbResult.types.get(i)));
            }
        }
        for (Object[] row : dbResult.rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = fromDb(row[i], result.types.get(i));
            }
            result.rows.add(row);
        }
        return result;
    }

    /** The primary keys of the records that pass the filters, once each, in order. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        SqlQuery query = new SqlQuery(type);
        String where = where(query, filters);
        String order = orderBy(query, orderBy);
        Set<Object> pks = new LinkedHashSet<>();
        for (Object[] row : Database.query("select t0.fid from " + query.from() + " where " + where + order, query.params.toArray()).rows) {
            pks.add(fromDb(row[0], type.getPrimaryKey().getPropertyType()));
            if (top > 0 && pks.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(pks);
    }

    // ---------------------------------------------------------------- objects

    /** Loads whole records (header, entries, multi-select rows, referenced records) by primary key. */
    public static DynamicObject[] load(MainEntityType type, List<Object> pks) {
        return new Loader().load(type, pks);
    }

    private static final class Loader {
        private final Map<String, Map<Object, DynamicObject>> loaded = new HashMap<>();
        private final Map<DynamicObject, Object> parentKeys = new HashMap<>();

        DynamicObject[] load(DynamicObjectType type, List<Object> pks) {
            List<DynamicObject> result = new ArrayList<>();
            Map<Object, DynamicObject> byPk = loaded.computeIfAbsent(type.getName(), k -> new HashMap<>());
            List<Object> missing = new ArrayList<>();
            Class<?> keyType = type.getPrimaryKey().getPropertyType();
            for (Object pk : pks) {
                Object key = fromDb(pk, keyType);
                if (!byPk.containsKey(key)) {
                    missing.add(key);
                }
            }
            if (!missing.isEmpty()) {
                readRows(type, type.getPrimaryKey().getAlias(), missing, null);
            }
            for (Object pk : pks) {
                DynamicObject object = byPk.get(fromDb(pk, keyType));
                if (object != null) {
                    result.add(object);
                }
            }
            return result.toArray(new DynamicObject[0]);
        }

        private List<DynamicObject> readRows(DynamicObjectType type, String keyColumn, List<Object> keys, String order) {
            List<DynamicObject> objects = new ArrayList<>();
            if (keys.isEmpty()) {
                return objects;
            }
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < keys.size(); i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            String sql = "select * from " + type.getAlias() + " where " + keyColumn + " in (" + marks + ")" + (order == null ? "" : " order by " + order);
            Database.Result rows = Database.query(sql, keys.toArray());
            Map<String, Integer> index = new HashMap<>();
            for (int i = 0; i < rows.columns.size(); i++) {
                index.put(rows.columns.get(i), i);
            }
            Map<DynamicObject, Object[]> refRows = new LinkedHashMap<>();
            for (Object[] row : rows.rows) {
                DynamicObject object = new DynamicObject(type);
                for (IDataEntityProperty property : type.getProperties()) {
                    if (isColumn(property) && !(property instanceof DynamicComplexProperty)) {
                        Integer i = index.get(property.getAlias().toLowerCase());
                        object.set(property.getName(), fromDb(i == null ? null : row[i], property.getPropertyType()));
                    }
                }
                if (type.getParent() != null) {
                    parentKeys.put(object, fromDb(row[index.get(PARENT_COLUMN)], Long.class));
                } else {
                    // Registered before its references are read, so that a cycle of references ends here.
                    loaded.computeIfAbsent(type.getName(), k -> new HashMap<>()).put(object.getPkValue(), object);
                }
                object.setFromDatabase(true);
                objects.add(object);
                refRows.put(object, row);
            }
            for (Map.Entry<DynamicObject, Object[]> entry : refRows.entrySet()) {
                for (IDataEntityProperty property : type.getProperties()) {
                    if (isColumn(property) && property instanceof DynamicComplexProperty) {
                        Integer i = index.get(property.getAlias().toLowerCase());
                        entry.getKey().set(property.getName(), reference(property, i == null ? null : entry.getValue()[i]));
                    }
                }
                entry.getKey().setFromDatabase(true);
            }
            readChildren(type, objects);
            return objects;
        }

        private void readChildren(DynamicObjectType type, List<DynamicObject> parents) {
            if (parents.isEmpty()) {
                return;
            }
            List<Object> keys = new ArrayList<>();
            Map<Object, DynamicObject> byKey = new HashMap<>();
            for (DynamicObject parent : parents) {
                keys.add(parent.getPkValue());
                byKey.put(parent.getPkValue(), parent);
            }
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof DynamicCollectionProperty)) {
                    continue;
                }
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                String order = itemType.getProperties().containsKey("seq") ? "fid, fseq" : "fid, " + itemType.getPrimaryKey().getAlias();
                for (DynamicObject row : readRows(itemType, PARENT_COLUMN, keys, order)) {
                    DynamicObject parent = byKey.get(parentKeys.get(row));
                    parent.getDynamicObjectCollection(property.getName()).add(row);
                }
                for (DynamicObject parent : parents) {
                    DynamicObjectCollection rows = parent.getDynamicObjectCollection(property.getName());
                    rows.setStoredKeys(keysOf(rows));
                }
            }
        }

        private Object reference(IDataEntityProperty property, Object id) {
            if (id == null) {
                return null;
            }
            String entity = refEntity(property);
            if (!EntityMetadataCache.exists(entity)) {
                return fromDb(id, Long.class);
            }
            Object key = fromDb(id, keyType(property));
            if (Long.valueOf(0L).equals(key) || "".equals(key)) {
                return null;
            }
            DynamicObject[] objects = load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList((Object) key));
            return objects.length == 0 ? null : objects[0];
        }
    }

    static Object fromDb(Object value, Class<?> type) {
        if (value == null || type == null) {
            return value;
        }
        if (type == Long.class && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (type == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (type == BigDecimal.class && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        if (type == Long.class && value instanceof String) {
            return Long.valueOf((String) value);
        }
        if (type == String.class && " ".equals(value)) {
            return "";
        }
        return value;
    }

    /** Saves records with their entries: a record without a primary key gets a new one. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            saveObject(object, null);
        }
        return objects;
    }

    private static void saveObject(DynamicObject object, Object parentKey) {
        DynamicObjectType type = object.getDynamicObjectType();
        DynamicProperty key = type.getPrimaryKey();
        Object pk = object.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            pk = Database.nextId();
            object.set(key.getName(), pk);
        } else if (pk instanceof Number) {
            Database.seenId(((Number) pk).longValue());
        }
        boolean exists = !Database.query("select 1 from " + type.getAlias() + " where " + key.getAlias() + " = ?", pk).rows.isEmpty();
        // A stored object read from the database writes only what was changed since.
        boolean stored = exists && object.isFromDatabase();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (isColumn(property) && property != key && (!stored || object.isChanged(property.getName()))) {
                columns.add(property.getAlias());
                Object value = toDb(object.get(property.getName()));
                values.add(isText(property) && (value == null || "".equals(value)) ? " " : value);
            }
        }
        if (parentKey != null && !stored) {
            columns.add(PARENT_COLUMN);
            values.add(parentKey);
        }
        StringBuilder sql = new StringBuilder();
        if (exists) {
            sql.append("update ").append(type.getAlias()).append(" set ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
            }
            sql.append(" where ").append(key.getAlias()).append(" = ?");
        } else {
            sql.append("insert into ").append(type.getAlias()).append(" (").append(key.getAlias());
            StringBuilder marks = new StringBuilder("?");
            for (String column : columns) {
                sql.append(", ").append(column);
                marks.append(", ?");
            }
            sql.append(") values (").append(marks).append(')');
            values.add(0, pk);
        }
        if (exists) {
            values.add(pk);
        }
        if (!exists || !columns.isEmpty()) {
            Database.update(sql.toString(), values.toArray());
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                if (stored && rows.getStoredKeys() != null) {
                    Set<Object> removed = new LinkedHashSet<>(rows.getStoredKeys());
                    removed.removeAll(keysOf(rows));
                    deleteRows(itemType, new ArrayList<>(removed));
                } else {
                    deleteChildren(itemType, Collections.singletonList(pk));
                }
                int seq = 0;
                for (DynamicObject row : rows) {
                    seq++;
                    if (itemType.getProperties().containsKey("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    saveObject(row, pk);
                }
                rows.setStoredKeys(keysOf(rows));
            }
        }
        object.setFromDatabase(true);
    }

    private static Set<Object> keysOf(DynamicObjectCollection rows) {
        Set<Object> keys = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            if (row.getPkValue() != null) {
                keys.add(row.getPkValue());
            }
        }
        return keys;
    }

    /** Deletes entry rows, with their own entries, by key. */
    private static void deleteRows(DynamicObjectType type, List<Object> keys) {
        if (keys.isEmpty()) {
            return;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                deleteChildren(((DynamicCollectionProperty) property).getItemType(), keys);
            }
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        Database.update("delete from " + type.getAlias() + " where " + type.getPrimaryKey().getAlias() + " in (" + marks + ")", keys.toArray());
    }

    private static void deleteChildren(DynamicObjectType type, List<Object> parentKeys) {
        if (parentKeys.isEmpty()) {
            return;
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < parentKeys.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        String keyColumn = type.getPrimaryKey().getAlias();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                List<Object> keys = new ArrayList<>();
                for (Object[] row : Database.query("select " + keyColumn + " from " + type.getAlias() + " where "
                        + PARENT_COLUMN + " in (" + marks + ")", parentKeys.toArray()).rows) {
                    keys.add(row[0]);
                }
                deleteChildren(((DynamicCollectionProperty) property).getItemType(), keys);
            }
        }
        Database.update("delete from " + type.getAlias() + " where " + PARENT_COLUMN + " in (" + marks + ")", parentKeys.toArray());
    }

    /** Deletes records, with their entries, by primary key; returns how many headers were deleted. */
    public static int delete(MainEntityType type, List<Object> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < pks.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                deleteChildren(((DynamicCollectionProperty) property).getItemType(), pks);
            }
        }
        return Database.update("delete from " + type.getAlias() + " where fid in (" + marks + ")", pks.toArray());
    }
}
