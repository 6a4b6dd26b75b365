// Stand-in for the host platform: one item of a form or list layout (a filter, a column, a toolbar
// button, ...), kept as given: its key, kind, parent, caption, visibility and other properties.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private String type;
    private String parentId;
    private LocaleString name;
    private String visible;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** Where the item shows (a comma list of scenes); "" hides it. */
    public void setVisible(String visible) {
        this.visible = visible;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
