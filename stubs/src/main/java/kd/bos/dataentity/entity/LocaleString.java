// Stand-in for the host platform: a text in several languages; this stand-in keeps one.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Objects;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private String localeValue;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String value) {
        this.localeValue = value;
    }

    public String getLocaleValue_zh_CN() {
        return localeValue;
    }

    public String getDefaultItem() {
        return localeValue;
    }

    public String get(String lang) {
        return localeValue;
    }

    public void setItem(String lang, String value) {
        this.localeValue = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(localeValue, ((LocaleString) o).localeValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(localeValue);
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
