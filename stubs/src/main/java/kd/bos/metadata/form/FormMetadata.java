// Stand-in for the host platform: the layout of a designed form or list: its items in order, its
// plug-ins and its custom properties, kept as given.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormMetadata implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private LocaleString name;
    private final List<ControlAp> items = new ArrayList<>();
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Object> customProperties = new LinkedHashMap<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<ControlAp> getItems() {
        return items;
    }

    /** The first item with the key, or null. */
    public ControlAp getItemById(String key) {
        for (ControlAp item : items) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }
}
