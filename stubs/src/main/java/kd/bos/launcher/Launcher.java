// Stand-in for the host platform: a launcher that does the host's part. It seeds the database from a
// JSON file of entity records (and SQL), runs a scheduled task or a service call the way the host
// does, and prints the result, what was saved and the tables it dropped.
//
//   Launcher <seed.json> task <task class> [key=value ...]
//   Launcher <seed.json> service <cloud> <app> <service> <method> [json argument ...]
//
// The seed file: {"metadata": [...], "records": {"<entity>": [{"<field>": value, "<entry>": [{...}], ...}]},
// "sql": ["..."]}; "metadata" holds entities designed at run time (in the format of the metadata files),
// registered with their tables as the designer saves them. A base-data field takes the referenced id; a
// task argument key=value passes a whole number as a Long and anything else as its text; a service
// argument that is a JSON object or array is passed as its JSON text, and "@<file>" passes the text of
// that file.
package kd.bos.launcher;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Launcher {
    private static final ObjectMapper JSON = new ObjectMapper();

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: Launcher <seed.json> task <task class> [key=value ...]");
            System.err.println("       Launcher <seed.json> service <cloud> <app> <service> <method> [json argument ...]");
            System.exit(2);
        }
        seed(JSON.readTree(new File(args[0])));
        Map<String, Set<String>> before = snapshot();
        Object result;
        if ("task".equals(args[1])) {
            result = runTask(args);
        } else if ("service".equals(args[1]) && args.length >= 6) {
            Object[] values = new Object[args.length - 6];
            for (int i = 6; i < args.length; i++) {
                values[i - 6] = argument(args[i]);
            }
            result = DispatchServiceHelper.invokeBizService(args[2], args[3], args[4], args[5], values);
        } else {
            throw new IllegalArgumentException("unknown command " + args[1]);
        }
        System.out.println("result: " + (result instanceof String ? result : SerializationUtils.toJsonString(result)));
        printSaved(before, snapshot());
    }

    private static Object runTask(String[] args) throws ReflectiveOperationException {
        AbstractTask task = (AbstractTask) Class.forName(args[2]).getDeclaredConstructor().newInstance();
        Map<String, Object> params = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String value = args[i].substring(eq + 1);
            params.put(args[i].substring(0, eq), value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value);
        }
        task.execute(RequestContext.get(), params);
        return task.getFeedback();
    }

    private static Object argument(String text) throws IOException {
        if (text.startsWith("@")) {
            return new String(java.nio.file.Files.readAllBytes(new File(text.substring(1)).toPath()), java.nio.charset.StandardCharsets.UTF_8);
        }
        JsonNode node;
        try {
            node = JSON.readTree(text);
        } catch (IOException e) {
            return text;
        }
        if (node == null || node.isContainerNode() || node.isTextual()) {
            return node != null && node.isTextual() ? node.asText() : text;
        }
        return node.isIntegralNumber() ? (Object) node.asLong() : node.isNumber() ? node.decimalValue() : node.isBoolean() ? node.asBoolean() : null;
    }

    static void seed(JsonNode root) {
        for (JsonNode metadata : root.path("metadata")) {
            EntityMetadataCache.register(EntityMetadataCache.parse(metadata));
        }
        Iterator<Map.Entry<String, JsonNode>> entities = root.path("records").fields();
        while (entities.hasNext()) {
            Map.Entry<String, JsonNode> entity = entities.next();
            List<DynamicObject> objects = new ArrayList<>();
            for (JsonNode record : entity.getValue()) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                fill(object, record);
                objects.add(object);
            }
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
        for (JsonNode sql : root.path("sql")) {
            Database.execute(sql.asText());
        }
    }

    private static void fill(DynamicObject object, JsonNode record) {
        Iterator<Map.Entry<String, JsonNode>> fields = record.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            IDataEntityProperty property = object.getDynamicObjectType().getProperties().get(field.getKey());
            if (property == null) {
                throw new IllegalArgumentException(object.getDynamicObjectType().getName() + " has no field " + field.getKey());
            }
            JsonNode value = field.getValue();
            if (property instanceof DynamicCollectionProperty) {
                for (JsonNode row : value) {
                    DynamicObject item = object.getDynamicObjectCollection(property.getName()).addNew();
                    if (row.isObject()) {
                        fill(item, row);
                    } else {
                        item.set("fbasedataid", row.asLong());
                    }
                }
            } else {
                object.set(property.getName(), value(property, value));
            }
        }
    }

    private static Object value(IDataEntityProperty property, JsonNode value) {
        Class<?> type = property.getPropertyType();
        if (value.isNull()) {
            return null;
        }
        if (property instanceof DynamicComplexProperty || type == Long.class) {
            return value.asLong();
        }
        if (type == Integer.class) {
            return value.asInt();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.asText());
        }
        if (type == Boolean.class) {
            return value.asBoolean();
        }
        if (Date.class.isAssignableFrom(type)) {
            String text = value.asText();
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text);
            }
        }
        return value.asText();
    }

    /** The rows of every table, as text. */
    private static Map<String, Set<String>> snapshot() {
        Map<String, Set<String>> tables = new LinkedHashMap<>();
        for (Object[] table : Database.query("select table_name from information_schema.tables where table_schema = 'public' order by table_name").rows) {
            Set<String> rows = new LinkedHashSet<>();
            Database.Result result = Database.query("select * from " + table[0]);
            for (Object[] row : result.rows) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    sb.append(i == 0 ? "" : ", ").append(result.columns.get(i)).append('=').append(row[i]);
                }
                rows.add(sb.toString());
            }
            tables.put(table[0].toString(), rows);
        }
        return tables;
    }

    private static void printSaved(Map<String, Set<String>> before, Map<String, Set<String>> after) {
        for (String table : before.keySet()) {
            if (!after.containsKey(table)) {
                System.out.println("dropped " + table);
            }
        }
        for (Map.Entry<String, Set<String>> table : after.entrySet()) {
            Set<String> old = before.containsKey(table.getKey()) ? before.get(table.getKey()) : new LinkedHashSet<>();
            for (String row : table.getValue()) {
                if (!old.contains(row)) {
                    System.out.println("saved " + table.getKey() + ": " + row);
                }
            }
        }
    }
}
