/*
 * Wraps a "psa_indexmodel" record that describes a data table holding index values, split by
 * dimension. Dimension lists, column properties, entity metadata and one distributed lock are
 * built on first use from the record's dimension and index entries and then cached on the
 * instance. Other calls create, change, check and delete the physical table, each checking the
 * table number and name first. Further calls work out which indexes and dimensions fit the model,
 * and build insert statements and index-value column links for loading data into the table.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.algox.XSQLBuilderType;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.Index;
import kd.fi.psa.business.base.bservice.index.IndexValueLink;
import kd.fi.psa.business.base.bservice.lock.IndexModelDLock;
import kd.fi.psa.business.base.bservice.lock.IndexModelLockType;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.business.base.designer.meta.MetaDesigner;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.common.base.bservice.lock.LockException;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.designer.enums.DataBaseType;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;
import kd.fi.psa.common.base.mservice.IndexModelCommonServiceHelper;
import kd.fi.psa.common.data.BusinessDynamic;

/**
 * The constructor is private, so instances come only from create, which loads the record through
 * the object factory.
 */
public class IndexModelBusinessDynamic extends BusinessDynamic {

    public final static String ENTRY_DIMENSION = "dimensionentry";
    public final static String ENTRY_INDEX = "indexentry";

    private static final long serialVersionUID = -62922104422677173L;

    private DataBaseType databaseType;

    private Dimension orgField = null;
    private Dimension periodField = null;
    /**
     * Built once by getAllColumn and never reset, so dimension rows added to the record later are
     * not reflected here.
     */
    private List<ColumnProp> columnProps;
    /**
     * Holds the raw number passed to setTableNumber; validNumber checks this value, not the stored
     * one.
     */
    private String inputTablenumber;
    /**
     * Filled by getDimensions along with orgField and periodField; all three are rebuilt together
     * while any of them is still null.
     */
    private List<Dimension> dimensions;
    private MainEntityType dataEntityType;

    /**
     * Created once by getDLock and reused; the lock type of the first successful call stays with
     * it for later calls.
     */
    private IndexModelDLock dLock;

    private IndexModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    public static IndexModelBusinessDynamic create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, "psa_indexmodel");
        return new IndexModelBusinessDynamic(dynamic);
    }

    public DynamicObjectCollection getDimensionEntry() {
        return dynamic.getDynamicObjectCollection("dimensionentry");
    }

    public DynamicObjectCollection getIndexEntry() {
        return dynamic.getDynamicObjectCollection("indexentry");
    }

    /**
     * Builds one column property per dimension entry row on the first call, then returns the same
     * cached list to every caller.
     */
    public List<ColumnProp> getAllColumn() {
        if (columnProps == null) {
            DynamicObjectCollection dEntry = getDimensionEntry();
            columnProps = new ArrayList<>(dEntry.size() + 2);
            for (DynamicObject dynamicObject : dEntry) {
                columnProps.add(IndexModelDimensionProp.create(dynamicObject));
            }
        }
        return columnProps;
    }
    /**
     * Always returns DEFAULT_INDEX, whatever the field holds.
     */
    public DataBaseType getDataBaseType() {
        if (databaseType == null) {
            databaseType = DataBaseType.DEFAULT_INDEX;
        }
        return DataBaseType.DEFAULT_INDEX;
    }
    /**
     * Triggers the dimension scan when the field is unset, and throws a business error if no entry
     * row is marked as the organization dimension.
     */
    public Dimension getOrgField() {
        if (orgField == null) {
            getDimensions();
            if (orgField == null) {
                throw new KDBizException(ResManager.loadKDString("请先指定必要维度“组织”后重试。", "IndexModelBusinessDynamic_0", "fi-psa-business", new Object[0]));
            }
        }
        return orgField;
    }
    /**
     * Works like getOrgField, but for the row marked as the time/period dimension.
     */
    public Dimension getPeriodField() {
        if (periodField == null) {
            getDimensions();
            if (periodField == null) {
                throw new KDBizException(ResManager.loadKDString("请先指定必要维度“时间/期间”后重试。", "IndexModelBusinessDynamic_1", "fi-psa-business", new Object[0]));
            }
        }
        return periodField;
    }
    /**
     * Cached after the first lookup by table number, so it throws through getTableNumber if the
     * number is blank and is not refreshed by a later setTableNumber.
     */
    public MainEntityType getMainEntityType() {
        if (dataEntityType == null) {
            dataEntityType = EntityMetadataCache.getDataEntityType(getTableNumber());
        }
        return dataEntityType;
    }

    public String getTableNumberView() {
        return IndexModelCommonServiceHelper.getTableNumberView(getDynamic());
    }

    public String getTableNameView() {
        return IndexModelCommonServiceHelper.getTableNameView(getDynamic());
    }

    /**
     * Reads the view value rather than the raw field, and turns a blank result into a business
     * error so callers never get an empty number.
     */
    public String getTableNumber() {
        String tablenumber = getTableNumberView();
        if (StringUtils.isBlank(tablenumber)) {
            throw new KDBizException(ResManager.loadKDString("请先填写指标模型“数据表编号”。", "IndexModelBusinessDynamic_2", "fi-psa-business", new Object[0]));
        }
        return tablenumber;
    }
    /**
     * The raw field must be set before the view is recomputed, because the view helper reads from
     * the record. The input is also kept for validNumber.
     */
    public void setTableNumber(String tablenumber) {
        inputTablenumber = tablenumber;
        getDynamic().set("tablenumber", String.format("%s", tablenumber));
        getDynamic().set("tablenumberview", getTableNumberView());
    }

    /**
     * Mirrors getTableNumber for the name: it reads the view and throws when the view is blank.
     */
    public String geTableName() {
        String tablename = getTableNameView();
        if (StringUtils.isBlank(tablename)) {
            throw new KDBizException(ResManager.loadKDString("请先填写指标模型“数据表名称”。", "IndexModelBusinessDynamic_3", "fi-psa-business", new Object[0]));
        }
        return tablename;
    }
    public void setTableName(String tablename) {
        getDynamic().set("tablename", tablename);
        getDynamic().set("tablenameview", getTableNameView());
    }

    /**
     * Both getters throw if the number or name is blank, so a designer is never built for an
     * unnamed table. The name is wrapped as a single zh_CN locale string.
     */
    public MetaDesigner createMetaDesigner() {
        LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), geTableName());
        MetaDesigner metaDesigner = new MetaDesigner(getDataBaseType(), getTableNumber(), tableName);
        metaDesigner.setSummingMerge(Boolean.TRUE);
        return metaDesigner;
    }

    /**
     * A blank view number returns false without querying metadata.
     */
    public boolean exsitTable() {
        String tableNumberView = getTableNumberView();
        if (StringUtils.isNotBlank(tableNumberView)) {
            return MetadataDao.checkNumber(tableNumberView);
        }
        return false;
    }

    /**
     * Uniqueness is checked before the designer saves anything, so setTableNumber must run first
     * on this instance.
     */
    public void createTable() {
        validNumber();
        IndexModelMetaDesigner.create(this).save();
    }
    /**
     * Rejects the number in two steps: first if any stored index model already uses it, then if
     * entity metadata with the view number exists.
     */
    private void validNumber() {
        // 数据表编号不能被其他指标模型使用，也不能与已有基础资料标识重复。
        boolean exists = QueryServiceHelper.exists("psa_indexmodel", new QFilter("tablenumber", "=", inputTablenumber).toArray());
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("当前“数据表编号”已被使用，请修改后重试。", "IndexModelBusinessDynamic_4", "fi-psa-business", new Object[0]));
        }
        if (exsitTable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在标识为“%s”的基础资料，无法创建数据表，请修改“数据表编号”后重试。", "IndexModelBusinessDynamic_5", "fi-psa-business", new Object[0]), getTableNumberView()));
        }
    }
    /**
     * Builds a new designer from the current state, so entry changes made before this call are
     * part of the table change.
     */
    public boolean saveTableChange() {
        this.validVersion();
        IndexModelMetaDesigner designer = IndexModelMetaDesigner.create(this);
        return designer.saveTableChange();
    }
    private void validVersion() {

    }

    /**
     * Saves only the model record; the physical table is not touched.
     */
    public void saveChange() {
        SaveServiceHelper.save(new DynamicObject[]{getDynamic()});
    }

    /**
     * Returns true for a record that has not been saved yet (id 0), throws when no table has been
     * created, and otherwise returns false.
     */
    public boolean cancelDeleteTable() {
        long pkvalue = getDynamic().getLong("id");
        if (pkvalue == 0L) {
            return true;
        }
        String tableNameView = getTableNumberView();
        if (StringUtils.isBlank(tableNameView)) {
            throw new KDBizException(ResManager.loadKDString("该指标模型还未创建模型表，请先创建模型表。", "IndexModelBusinessDynamic_6", "fi-psa-business", new Object[0]));
        }
        return false;
    }

    /**
     * An existing lock is checked before the delete, and a LockException stops the deletion. With
     * no table number, getDLock returns null and the check is skipped.
     */
    public void deleteTable() throws LockException {
        IndexModelDLock lock = getDLock(IndexModelLockType.LOCK_SAVE_MODEL);
        if (lock != null) {
            lock.validLock();
        }
        // The type is read before the delete because the clean-up below depends on it.
        DataBaseType dataBaseType = getDataBaseType();
        IndexModelMetaDesigner.create(this).delete();
        // 删表成功后，清空表名相关字段
        if (DataBaseType.DEFAULT_INDEX.eq(dataBaseType)) {
            getDynamic().set("tablenumber", "");
            getDynamic().set("tablename", "");
        }
        getDynamic().set("tablenumberview", "");
        getDynamic().set("tablenameview", "");

        SaveServiceHelper.save(new DynamicObject[]{getDynamic()});
    }

    /**
     * The table is queried only after its metadata is confirmed; the always-true filter means any
     * single row counts as data.
     */
    public boolean exsitData() {
        if (!exsitTable()) {
            return false;
        }
        return QueryServiceHelper.exists(getTableNumber(), QFilter.of("1=1").toArray());
    }

    /**
     * Checks run in order: a blank name view means the table was never created or was deleted, and
     * missing metadata means the table definition itself is gone.
     */
    public void validToUse() {
        if (StringUtils.isBlank(getTableNameView())) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标模型“%s”数据表未创建或已删除。", "IndexModelBusinessDynamic_7", "fi-psa-business", new Object[0]), getDynamic().getString("name")));
        }
        validVersion();
        if (!exsitTable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标模型“%s”数据表元数据不存在，请确认是否被删除？", "IndexModelBusinessDynamic_8", "fi-psa-business", new Object[0]), getDynamic().getString("name")));
        }
    }

    /**
     * Returns a filter only when the period dimension is based on "bd_period": same period type as
     * the dimension's group and not an adjustment period. Otherwise it returns null, which callers
     * must handle. getPeriodField runs first, so periodField is set before it is read here.
     */
    public QFilter getPeriodTypeFilter() {
        String periodEntityid = getPeriodField().getBaseEntityNumber();
        if (Objects.equals("bd_period", periodEntityid)) {
            return new QFilter("periodtype", "=", this.periodField.getGroupID()).and("isadjustperiod", "=", "0");
        }
        return null;
    }

    public Object getSystemPkvalue() {
        return getDynamic().getLong("system_id");
    }

    /**
     * Rows without a dimension are skipped. necessitydim "0" marks the organization and "1" the
     * period; both are still added to the list, so the list holds every dimension. If a model
     * lacks either one, each call rescans the entry.
     */
    public List<Dimension> getDimensions() {
        if (dimensions == null || orgField == null || periodField == null) {
            synchronized (IndexModelBusinessDynamic.class) {
                if (dimensions == null || orgField == null || periodField == null) {
                    dimensions = new ArrayList<>();
                    DynamicObjectCollection entryEntity = getDynamic().getDynamicObjectCollection("dimensionentry");
                    for (DynamicObject entry : entryEntity) {
                        DynamicObject dynDimension = entry.getDynamicObject("dimension");
                        if (dynDimension == null) {
                            continue;
                        }
                        String necessitydim = entry.getString("necessitydim");
                        if ("0".equals(necessitydim)) {
                            orgField = BusinessDynamicFactory.createDimension(dynDimension.getPkValue());
                            dimensions.add(orgField);
                            continue;
                        }
                        if ("1".equals(necessitydim)) {
                            periodField = BusinessDynamicFactory.createDimension(dynDimension.getPkValue());
                            dimensions.add(periodField);
                            continue;
                        }
                        dimensions.add(BusinessDynamicFactory.createDimension(dynDimension.getPkValue()));
                    }
                }

            }
        }
        return dimensions;
    }

    /**
     * Every index entry row is expected to reference an index; using a set collapses duplicate
     * rows into one key.
     */
    public Set<Object> getIndexPkIds() {
        DynamicObjectCollection entryEntity = getIndexEntry();
        return entryEntity.stream().map(dynamicObject -> dynamicObject.getDynamicObject("index").getPkValue()).collect(Collectors.toSet());
    }

    /**
     * These two calls are made only for their check: they throw before any query if the model
     * lacks an organization or period dimension.
     */
    public Set<Object> getIndexScopePkIds() {
        getOrgField();
        getPeriodField();

        QFilter qFilter = new QFilter("system", "=", getSystemPkvalue()).and("enable", "=", "1");
        // Fetches at most 100000 enabled index keys for the model's system.
        List<Object> indexPkIds = QueryServiceHelper.queryPrimaryKeys("psa_fasindex", qFilter.toArray(), null, 100000);

        Set<Object> dimensionPkIds = getDimensionPkIds();

        // With no model dimensions, every enabled index of the system is in scope, in query order.
        if (dimensionPkIds.isEmpty()) {
            return new LinkedHashSet<>(indexPkIds);
        }
        Set<Object> set = new LinkedHashSet<>();
        for (Object indexPkId : indexPkIds) {
            try {
                boolean isScope = true;
                // 判断条件：
                // 1、指标启用状态
                // 2、指标组织维度相同
                // 3、指标时间/期间维度相同
                // 4、指标维度范围是否是指标模型维度范围子集。
                Index index = BusinessDynamicFactory.createIndex(indexPkId);
                if (!index.isEnable()) {
                    continue;
                }
                // Runs once and works as a breakable block: each failed check sets isScope false
                // and leaves it. The inner break only leaves the for loop, and the final break
                // leaves the block.
                while (true) {
                    if (!Objects.equals(index.getOrg(), getOrgField())) {
                        isScope = false;
                        break;
                    }
                    if (!Objects.equals(index.getPeriod(), getPeriodField())) {
                        isScope = false;
                        break;
                    }
                    // Every model dimension key, including organization and period, must appear
                    // among the index's dimensions. For example, model {A,B} against index {A,B,C}
                    // is kept, while model {A,B,C} against index {A,B} is dropped.
                    Set<Object> objects = index.getDimensions().stream().map(dimension -> dimension.getPkValue()).collect(Collectors.toSet());
                    for (Object pk : dimensionPkIds) {
                        if (!objects.contains(pk)) {
                            isScope = false;
                            break;
                        }
                    }
                    break;
                }
                if (isScope) {
                    set.add(indexPkId);
                }
            } catch (Exception exception) {
                LogFactory.getLog(IndexModelBusinessDynamic.class).error("psa.exception." + indexPkId, exception);
            }
        }
        return set;
    }

    public Set<Object> getDimensionPkIds() {
        List<Dimension> dimensionList = getDimensions();
        return dimensionList.stream().map(dimension -> dimension.getPkValue()).collect(Collectors.toSet());
    }

    /**
     * With no indexes in the entry, it returns up to 1000 dimensions of the model's system.
     * Otherwise it returns the dimensions used by the entry's indexes.
     */
    public Set<Object> getDimensionScopePkIds() {
        Set<Object> indexPkIds = getIndexPkIds();
        if (indexPkIds.isEmpty()) {
            List<Object> dimensionPkIds = QueryServiceHelper.queryPrimaryKeys("psa_dimension", new QFilter[] { new QFilter("system", "=", getSystemPkvalue()) }, null, 1000);
            return new LinkedHashSet<>(dimensionPkIds);
        } else {
            List<DynamicObject> dynamicObjects = FAFIndexBusinessHelper.loadAllDimensions(indexPkIds.toArray(new Object[0]));
            return dynamicObjects.stream().map(dynamicObject -> dynamicObject.getPkValue()).collect(Collectors.toSet());
        }
    }
    /**
     * Returns only the given keys that are not already in the index entry, in input order; the
     * entry itself is not changed, and repeated input keys are kept.
     */
    public List<Object> addIndexToEntry(Object[] primaryKeyValues) {
        Set<Object> indexPkIds = this.getIndexPkIds();
        List<Object> list = new ArrayList<Object>();
        for (Object primaryKeyValue : primaryKeyValues) {
            if (!indexPkIds.contains(primaryKeyValue)) {
                list.add(primaryKeyValue);
            }
        }
        return list;
    }
    /**
     * Same filtering as addIndexToEntry, but against the model's dimension keys; the local name
     * indexPkIds holds dimension keys here.
     */
    public List<Object> addDimensionToEntry(Object[] primaryKeyValues) {
        Set<Object> indexPkIds = this.getDimensionPkIds();
        List<Object> list = new ArrayList<Object>();
        for (Object primaryKeyValue : primaryKeyValues) {
            if (!indexPkIds.contains(primaryKeyValue)) {
                list.add(primaryKeyValue);
            }
        }
        return list;
    }
    /**
     * A LockException is rethrown as a business exception; with no table number there is no lock
     * and the call does nothing.
     */
    public void tryLock(IndexModelLockType locktype) {
        try {
            IndexModelDLock lock = getDLock(locktype);
            if (lock != null) {
                lock.tryLock();
            }
        } catch (LockException lockException) {
            throw FAFUtils.bizExption(lockException);
        }
    }
    /**
     * The lock is created only after the table number exists.
     */
    private IndexModelDLock getDLock(IndexModelLockType locktype) {
        // 仅在数据表编号已生成时才创建锁。
        String tablenumber = getTableNumberView();
        if (StringUtils.isNotBlank(tablenumber)) {
            if (dLock == null) {
                dLock = IndexModelDLock.create(this, locktype);
            }
            return dLock;
        }
        return null;
    }
    /**
     * Releases the cached lock only if one was ever created.
     */
    public void unLock() {
        if (dLock != null) {
            dLock.unlock();
        }
    }
    /**
     * Adds a creation-time column set to the current epoch milliseconds after the row fields.
     */
    public XSQLBuilder buildInsertSQL(RowMeta rowMeta) {
        XSQLBuilder builder = buildXSQLBuilderInsert(getTableNumber(), rowMeta);
        builder.insert("fcreatestamp", Long.valueOf(System.currentTimeMillis()));
        return builder;
    }

    /**
     * Maps the entity to table "t_" + name and each row field to column "f" + field name. For
     * example, a field "org" becomes column "forg", typed by the field's data type.
     */
    private XSQLBuilder buildXSQLBuilderInsert(String entityname, RowMeta rowMeta) {
        XSQLBuilder builder = new XSQLBuilder(String.format("t_%s", entityname), XSQLBuilderType.INSERT);
        Field[] rowMetaFields = rowMeta.getFields();
        for (Field field : rowMetaFields) {
            builder.insert("f" + field.getName(), field.getDataType());
        }
        return builder;
    }

    /**
     * Collects links only from entry rows whose index matches indexPk. A value-type string such as
     * "x,y" gives two links, empty parts as in "x,,y" are skipped, and an empty string gives one
     * link with the C_00 code.
     */
    public List<IndexValueLink> getIndexValueLinkList(Object indexPk) {

        DynamicObjectCollection indexentry = getDynamic().getDynamicObjectCollection("indexentry");
        List<IndexValueLink> list = new ArrayList<>(indexentry.size());
        for (DynamicObject entry : indexentry) {
            if (Objects.equals(indexPk, entry.getDynamicObject("index").getPkValue())) {
                String valuetypeStr = entry.getString("valuetype");
                if (StringUtils.isNotEmpty(valuetypeStr)) {
                    String[] valuetypes = valuetypeStr.split(",");
                    for (String valuetype : valuetypes) {
                        if (StringUtils.isNotEmpty(valuetype)) {
                            list.add(createIndexValueLink(entry.getDynamicObject("index"), valuetype));
                        }
                    }
                } else {
                    list.add(createIndexValueLink(entry.getDynamicObject("index"), FAFComparisonEnum.C_00.getCode()));
                }
            }
        }
        return list;
    }
    
    /**
     * The column key comes from the comparison type. When its meta type is NONE, the key is the
     * NONE prefix plus the index number; otherwise it is the comparison's own field name.
     */
    private IndexValueLink createIndexValueLink(DynamicObject index, String valuetype) {
        IndexValueLink link = new IndexValueLink();
        link.setIndexPk(index.getLong("id"));
        link.setValueType(valuetype);
        FAFComparisonEnum comparisonEnum = FAFComparisonEnum.getEnum(valuetype);
        if (FAFComparisonMetaEnum.NONE.eq(comparisonEnum.getMetaEnum())) {
            link.setColumnKey(FAFComparisonMetaEnum.NONE.getPrefix() + index.getString("number"));
        } else {
            link.setColumnKey(comparisonEnum.getFieldName());
        }
        return link;
    }

    /**
     * Resolves the property against the cached table entity, so it throws through getTableNumber
     * if the table number is blank.
     */
    public DynamicProperty getProperty(String propName) {
        MainEntityType dataEntityType = this.getMainEntityType();
        return dataEntityType.getProperty(propName);
    }

    /**
     * Linear search by dimension number over the cached list; returns null when nothing matches.
     */
    public Dimension getDimension(String dimensionNumber) {
        List<Dimension> dimensionList = getDimensions();
        for (Dimension dimension : dimensionList) {
            if (Objects.equals(dimensionNumber, dimension.getNumber())) {
                return dimension;
            }
        }
        return null;
    }
}
