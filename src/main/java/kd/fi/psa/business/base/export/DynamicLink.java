/*
 * A foreign key of an exported record, carried in the export file next to the record: the field
 * that holds it, the entity it points at (or "#" for an entry whose rows carry their own links, or
 * "$<field>" for an entity named by another field), and the number of the record it pointed at. A
 * link to a record of the same file names the handler (byImportKey) whose imported records it is
 * matched against; any other link is matched by number in the importing environment.
 */
package kd.fi.psa.business.base.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DynamicLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private String linkfield;
    private String entityname;
    private String number;
    private String byImportKey;
    private final List<DynamicLink> entryconfigs = new ArrayList<>();
    private final List<DynamicLink[]> entrydata = new ArrayList<>();

    public DynamicLink(String linkfield, String entityname) {
        this.linkfield = linkfield;
        this.entityname = entityname;
    }

    public DynamicLink(String linkfield, DynamicExImport ref) {
        this(linkfield, ref.getEntityName());
        this.byImportKey = ref.getKey();
    }

    public String getLinkfield() {
        return linkfield;
    }

    public String getEntityname() {
        return entityname;
    }

    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getByImportKey() {
        return byImportKey;
    }

    public void setByImportKey(String byImportKey) {
        this.byImportKey = byImportKey;
    }

    public List<DynamicLink> getEntryconfigs() {
        return entryconfigs;
    }

    public List<DynamicLink[]> getEntrydata() {
        return entrydata;
    }
}
