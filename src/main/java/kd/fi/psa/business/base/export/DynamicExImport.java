/*
 * Exports the records of one entity and imports them again. Export loads the records that
 * getQFilter selects, whole. Import reads them back, lets validDynamic drop or adjust each one,
 * copies the selected fields into a new record of the importing environment's entity, points the
 * fields that getRef names at the records the other handlers imported (matched by number), and
 * saves it under a new id; the record the handler selects by its id (the exported system) takes
 * the run's pk. Each imported record is kept by its number in dynaMaps under this handler's key,
 * so that later handlers can point at it.
 */
package kd.fi.psa.business.base.export;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class DynamicExImport implements IDataExImport {

    /** The records imported so far: handler key, then number (or exported pk), then the new record. */
    protected Map<String, Map<Object, DynamicObject>> dynaMaps;

    private Object pkvalue;

    /** False for a handler that only matches existing records and saves nothing. */
    private boolean save = true;

    private Map<String, DynamicExImport> ref;

    public DynamicExImport() {
    }

    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        this(maps, pkvalue, true);
    }

    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue, boolean save) {
        this.dynaMaps = maps;
        this.pkvalue = pkvalue;
        this.save = save;
        maps.computeIfAbsent(getKey(), k -> new LinkedHashMap<>());
    }

    public abstract String getEntityName();

    /** The fields that are exported; null or empty means every field but the excluded ones. */
    protected String getSelect() {
        return null;
    }

    public String getSelectProperties() {
        String select = getSelect();
        if (select != null && !select.isEmpty()) {
            return select;
        }
        Set<String> excludes = new LinkedHashSet<>();
        fillExcludeProperties(excludes);
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getEntityName()).getProperties()) {
            if (!excludes.contains(property.getName())) {
                sb.append(sb.length() == 0 ? "" : ",").append(property.getName());
            }
        }
        return sb.toString();
    }

    public QFilter getQFilter() {
        return null;
    }

    public String orderBy() {
        return null;
    }

    /** Fills the fields that point at records of other handlers, by field name. */
    protected void fillRef(Map<String, DynamicExImport> ref) {
    }

    public Map<String, DynamicExImport> getRef() {
        if (ref == null) {
            ref = new HashMap<>();
            fillRef(ref);
        }
        return ref;
    }

    protected void fillExcludeProperties(Set<String> excludeSet) {
    }

    public Object getPkvalue() {
        return pkvalue;
    }

    public String getEntityCaption(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getDisplayName().toString();
    }

    @Override
    public Object loadData() {
        QFilter filter = getQFilter();
        return BusinessDataServiceHelper.load(getEntityName(), getSelectProperties(), filter == null ? null : filter.toArray(), orderBy());
    }

    @Override
    public void parseImport(String dynbase64) {
        DynamicObject[] datas = deSerialize(dynbase64);
        if (datas == null) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityName());
        Set<String> fields = new HashSet<>();
        for (String field : getSelectProperties().split(",")) {
            fields.add(field.trim());
        }
        QFilter filter = getQFilter();
        boolean root = filter != null && "id".equals(filter.getProperty());
        for (DynamicObject data : datas) {
            DynamicObject importDyn = validDynamic(data);
            if (importDyn == null) {
                continue;
            }
            DynamicObject newDyn = new DynamicObject(type);
            copy(importDyn, newDyn, fields);
            newDyn.set(type.getPrimaryKey().getName(), root ? pkvalue : DB.genGlobalLongId());
            newDyn = validDynamic(importDyn, newDyn);
            if (newDyn == null) {
                continue;
            }
            if (save) {
                SaveServiceHelper.save(new DynamicObject[]{newDyn});
            }
            putDynamic(importDyn, newDyn);
            afterExcueteSave(true, newDyn);
        }
    }

    private void copy(DynamicObject from, DynamicObject to, Set<String> fields) {
        DynamicObjectType type = to.getDynamicObjectType();
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (((DynamicProperty) property).isPrimaryKey() || (fields != null && !fields.contains(name)) || !from.containsProperty(name)) {
                continue;
            }
            Object value = from.get(name);
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    Object target = link(name, row.get("fbasedataid"));
                    if (target != null) {
                        rows.addNew().set("fbasedataid", target);
                    }
                }
            } else if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = new DynamicObject(((DynamicCollectionProperty) property).getItemType());
                    copy(row, newRow, null);
                    rows.add(newRow);
                }
            } else if (property instanceof DynamicComplexProperty) {
                to.set(name, link(name, value));
            } else {
                to.set(name, value);
            }
        }
    }

    /** The id a reference field takes: the imported record of the same number, or its own id. */
    private Object link(String field, Object value) {
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        DynamicObject refDyn = (DynamicObject) value;
        DynamicExImport refImport = getRef().get(field);
        if (refImport == null) {
            return refDyn.getPkValue();
        }
        Map<Object, DynamicObject> imported = dynaMaps.get(refImport.getKey());
        DynamicObject target = imported == null ? null : imported.get(refDyn.getString("number"));
        return target == null ? null : target.getPkValue();
    }

    /** Keeps a record of the importing environment that later handlers point at, by number. */
    protected void putDynamic(DynamicObject dyn) {
        dynaMaps.get(getKey()).put(dyn.getString("number"), dyn);
    }

    /** Keeps the record imported for importDyn, by the exported record's number. */
    protected void putDynamic(DynamicObject importDyn, DynamicObject newDyn) {
        if (importDyn != null && newDyn != null) {
            dynaMaps.get(getKey()).put(importDyn.getString("number"), newDyn);
        }
    }

    /** The exported record as it is imported, or null to leave it out. */
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        return importDyn;
    }

    /** The new record as it is saved, or null to leave it out. */
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }
}
