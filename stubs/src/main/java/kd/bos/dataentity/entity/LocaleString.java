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

    /** The text in one language; this stand-in keeps it as its one text. */
    public LocaleString(String lang, String value) {
        this.localeValue = value;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    /** Takes the other text's languages; this stand-in takes its one text. */
    public void putAll(LocaleString other) {
        this.localeValue = other.localeValue;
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
