/*
 * Designs one model table: the entity (system fields, column fields, indexes, operations), its form
 * (custom properties, plug-ins) and its list (container, filters, columns, toolbar, plug-ins), then
 * saves them through the platform's metadata store, which creates the table "t_<entity>" with a
 * column "f<field>" per field. The list has a main column list ("billlistap") and may have others
 * (for example "qingview").
 */
package kd.fi.psa.business.base.designer.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.ListColumnAp;
import kd.fi.psa.common.base.designer.enums.DataBaseType;
import kd.fi.psa.common.base.designer.enums.OperationLang;

public class MetaDesigner {
    private static final String LIST_ID = "billlistap";
    private static final String TOOLBAR_ID = "toolbarap";

    private final EntityMetadata entity = new EntityMetadata();
    private final FormMetadata form = new FormMetadata();
    private final FormMetadata list = new FormMetadata();
    private final List<Field<?>> sysFields = new ArrayList<>();
    private List<ColumnProp> columnProps = new ArrayList<>();
    private boolean lazyTask;

    public MetaDesigner(DataBaseType dataBaseType, String entityNumber, LocaleString name) {
        entity.setKey(entityNumber);
        entity.setDbRouteKey(routeKey(dataBaseType));
        entity.setName(name);
        form.setKey(entityNumber);
        form.setName(name);
        list.setKey(entityNumber);
        list.setName(name);
    }

    public LocaleString getDisplayName() {
        return entity.getName();
    }

    public void setSummingMerge(Boolean summingMerge) {
        entity.getProperties().put("summingMerge", summingMerge);
    }

    /**
     * A system field; it is neither imported, exported nor copied.
     */
    public void addSysField(Field<?> field) {
        addSysField(field, false, false, false);
    }

    public void addSysField(Field<?> field, boolean importable, boolean exportable, boolean copyable) {
        field.getFeatures().setImportable(importable);
        field.getFeatures().setExportable(exportable);
        field.getFeatures().setCopyable(copyable);
        sysFields.add(field);
    }

    public void setColumnProp(List<ColumnProp> columnProps) {
        this.columnProps = columnProps;
    }

    /**
     * An index over the data columns.
     */
    public void createIndex() {
        List<String> columns = new ArrayList<>();
        for (ColumnProp prop : columnProps) {
            columns.add(prop.getFieldName());
        }
        if (!columns.isEmpty()) {
            entity.getIndexes().put("_col", columns);
        }
    }

    public void createIndex(String name, String... columns) {
        entity.getIndexes().put(name, Arrays.asList(columns));
    }

    public Map<String, Object> getCustomProperties() {
        return form.getCustomProperties();
    }

    public void addFormPlugin(Plugin plugin) {
        form.getPlugins().add(plugin);
    }

    public void addListPlugin(Plugin plugin) {
        list.getPlugins().add(plugin);
    }

    // ---------------------------------------------------------------- list layout

    /**
     * The list's container with its caption, its main column list, toolbar, fast search and scheme
     * filter.
     */
    public void initListContainerAp(LocaleString caption) {
        list.setName(caption);
        addItem("listcontainer", "container", null, caption);
        addItem(LIST_ID, "billlist", "listcontainer", null);
        addItem(TOOLBAR_ID, "toolbar", "listcontainer", null);
        addItem("filtercontainerap", "filtercontainer", "listcontainer", null);
        addItem("filtergridview", "filtergrid", "filtercontainerap", null);
        addItem("fastsearchgridview", "fastsearchgrid", "filtercontainerap", null);
        addItem("schemefilterview", "schemefilter", "filtercontainerap", null);
    }

    public ControlAp getListMetaItemById(String id) {
        return list.getItemById(id);
    }

    /**
     * A common filter on the field.
     */
    public void addFilterGridViewAp(String key, boolean common, boolean mustInput) {
        ControlAp ap = addItem(key, "filtercolumn", "filtergridview", null);
        ap.getProperties().put("common", common);
        ap.getProperties().put("mustInput", mustInput);
    }

    public void addFastsearchgridview(String key) {
        addItem(key, "fastsearchcolumn", "fastsearchgridview", null);
    }

    public void addSchemeFilterViewAp(String key) {
        addItem(key, "schemefiltercolumn", "schemefilterview", null);
    }

    /**
     * Adds the field to the main list, and to the scheme filter when asked. Returns the columns
     * added.
     */
    public List<ListColumnAp> addFieldToList(String key, boolean filter) {
        List<ListColumnAp> columns = new ArrayList<>();
        columns.add(addColumn(key, LIST_ID));
        if (filter) {
            addSchemeFilterViewAp(key);
        }
        return columns;
    }

    public ListColumnAp addFieldToList(String key, String listId) {
        if (list.getItemById(listId) == null) {
            addItem(listId, "billlist", "listcontainer", null);
        }
        return addColumn(key, listId);
    }

    public ListColumnAp addFieldToList(String key) {
        return addColumn(key, LIST_ID);
    }

    /**
     * Adds the field as the first column of the main list.
     */
    public ListColumnAp addSingleFieldToList(String key) {
        ListColumnAp column = newColumn(key, LIST_ID);
        int first = list.getItems().indexOf(list.getItemById(LIST_ID)) + 1;
        list.getItems().add(first, column);
        return column;
    }

    public ControlAp addBarItemApToList(OperationLang operation) {
        return addBarItemApToList(operation, null);
    }

    /**
     * A toolbar button that runs the operation of the same key.
     */
    public ControlAp addBarItemApToList(OperationLang operation, ExportParameter exportParameter) {
        ControlAp ap = addItem(operation.name(), "baritem", TOOLBAR_ID, new LocaleString(operation.getName()));
        ap.getProperties().put("operationKey", operation.name());
        if (exportParameter != null) {
            ap.getProperties().put("exportParameter", exportParameter);
        }
        return ap;
    }

    public ControlAp addDropdownItemToList(String parentKey, OperationLang operation) {
        ControlAp ap = addItem(operation.name(), "dropdownitem", parentKey, new LocaleString(operation.getName()));
        ap.getProperties().put("operationKey", operation.name());
        return ap;
    }

    public void setOperationPlugin(String operationKey, Plugin plugin) {
        entity.getOperationPlugins().computeIfAbsent(operationKey, k -> new ArrayList<>()).add(plugin);
    }

    public void setOperationImportParameter(String operationKey, Plugin plugin) {
        entity.getImportParameters().put(operationKey, plugin);
    }

    // ---------------------------------------------------------------- save

    /**
     * Saves the entity with its system fields and data columns, its form and its list. ClickHouse
     * tables are routed to their own database.
     */
    public void save(DataBaseType dataBaseType) {
        entity.setDbRouteKey(routeKey(dataBaseType));
        entity.getFields().clear();
        entity.getFields().addAll(sysFields);
        for (ColumnProp prop : columnProps) {
            entity.getFields().add(prop.createField());
        }
        lazyTask = MetadataDao.save(entity, form, list);
    }

    /**
     * Whether the platform left the table change of the last save to a background task.
     */
    public boolean isLazyTask() {
        return lazyTask;
    }

    private static String routeKey(DataBaseType dataBaseType) {
        return DataBaseType.ClickHouse.eq(dataBaseType) ? "ck" : "fi";
    }

    private ListColumnAp addColumn(String key, String listId) {
        ListColumnAp column = newColumn(key, listId);
        list.getItems().add(column);
        return column;
    }

    private ListColumnAp newColumn(String key, String listId) {
        ListColumnAp column = new ListColumnAp();
        column.setKey(key);
        column.setType("listcolumn");
        column.setParentId(listId);
        column.setListFieldKey(key);
        return column;
    }

    private ControlAp addItem(String key, String type, String parentId, LocaleString name) {
        ControlAp ap = new ControlAp();
        ap.setKey(key);
        ap.setType(type);
        ap.setParentId(parentId);
        ap.setName(name);
        list.getItems().add(ap);
        return ap;
    }
}
