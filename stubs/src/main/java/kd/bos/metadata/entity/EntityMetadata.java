// Stand-in for the host platform: designed entity metadata: its fields, indexes and operations.
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private LocaleString name;
    private String dbRouteKey = "fi";
    private final List<Field<?>> fields = new ArrayList<>();
    private final Map<String, List<String>> indexes = new LinkedHashMap<>();
    private final Map<String, List<Plugin>> operationPlugins = new LinkedHashMap<>();
    private final Map<String, Plugin> importParameters = new LinkedHashMap<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public List<Field<?>> getFields() {
        return fields;
    }

    /** Index name to its columns. */
    public Map<String, List<String>> getIndexes() {
        return indexes;
    }

    /** Operation key to the plug-ins bound to it. */
    public Map<String, List<Plugin>> getOperationPlugins() {
        return operationPlugins;
    }

    /** Operation key to the plug-in of its import parameter. */
    public Map<String, Plugin> getImportParameters() {
        return importParameters;
    }

    /** Other settings of the entity (for example "summingMerge" on ClickHouse). */
    public Map<String, Object> getProperties() {
        return properties;
    }
}
