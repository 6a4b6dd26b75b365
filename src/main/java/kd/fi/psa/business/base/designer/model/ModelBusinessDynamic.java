/*
 * Wraps a "psa_analysismodel" record and derives, lazily and once per instance, the model's org,
 * period and account dimensions, its sorted column list, and its dimension and measure objects
 * from the record's dimension and measure entries. The database type (DEFAULT or ClickHouse)
 * decides which record fields hold the table number and name, and the "view" fields always mirror
 * whichever one applies. The table lifecycle runs setTableNumber and setTableName, then
 * createTable; saveTableChange and validToUse require version "1"; deleteTable drops the metadata
 * and clears the fields. It also builds XSQL insert builders for the summary table and its "_d"
 * detail table.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.algox.XSQLBuilderType;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.bservice.system.Measure;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.business.base.designer.meta.MetaDesigner;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.designer.enums.DataBaseType;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.ModelVersionEnum;
import kd.fi.psa.common.base.mservice.ModelCommonServiceHelper;
import kd.fi.psa.common.data.BusinessDynamic;

public class ModelBusinessDynamic extends BusinessDynamic implements IndexSourceModel {
    private static final long serialVersionUID = -62922104422677173L;
    /**
     * Cached database type; null until getDataBaseType derives it from the record or
     * setDatabaseType overrides it.
     */
    private DataBaseType databaseType;
    /**
     * 组织字段
     */
    private Dimension orgField = null;

    /**
     * 期间字段
     */
    private Dimension periodField = null;


    /**
     * 科目
     */
    private Dimension accountField = null;
    /**
     * Set only when the account dimension's base entity is psa_account or bd_accountview, so it
     * can stay null even when accountField is set.
     */
    private Object accountTableId;
    private List<ColumnProp> columnProps;

    /**
     * Raw number passed to setTableNumber, without the "dyn"/"dym" prefix; validNumber reads it,
     * so setTableNumber must run on this same instance before createTable.
     */
    private String inputTablenumber; //输入的表编码


    private List<Dimension> dimensions;

    private List<Measure> measures;

    /**
     * Private so instances come only from create, which loads the backing record.
     */
    private ModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * The factory resolves the given object into a psa_analysismodel record, which every other
     * method reads or writes.
     */
    public static ModelBusinessDynamic create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, "psa_analysismodel");
        ModelBusinessDynamic result = new ModelBusinessDynamic(dynamic);
        return result;
    }

    /**
     * Returns "" when there is no account dimension or its base entity is not one of the two
     * account entities; otherwise the dimension's "grouptype".
     */
    public String getAccountTableType() {
        getAccountField();
        if (this.accountField == null || accountTableId == null) {
            return "";
        }
        return getAccountField().getDynamic().getString("grouptype");
    }

    /**
     * While the id is null, every call rescans the entries, so for a model whose account dimension
     * uses another base entity the scan repeats on each call.
     */
    public Object getAccountTableId() {
        if (accountTableId == null) {
            generator();
        }
        return accountTableId;
    }

    /**
     * Each pass reassigns the org, period and account fields with new Dimension instances; if
     * several entries share a necessity code, the last one wins. Any exception is rethrown through
     * FAFUtils.throwEx.
     */
    private void generator() {
        try {
            DynamicObjectCollection entry = dynamic.getDynamicObjectCollection("dimension_entry");
            for (DynamicObject dyn : entry) {
                Long pk = dyn.getLong("dimension_id");
                String necessity = dyn.getString("necessity_dim");
                if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                    this.orgField = Dimension.create(pk);
                }
                if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                    this.periodField = Dimension.create(pk);
                }
                if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity)) {
                    this.accountField = Dimension.create(pk);
                    // The continue skips only the group id, so accountField still holds this
                    // non-account dimension.
                    if (!StringUtils.equals(accountField.getBaseEntityNumber(), "psa_account")
                            && !StringUtils.equals(accountField.getBaseEntityNumber(), "bd_accountview"))
                        continue;
                    this.accountTableId = accountField.getGroupID();
                }
            }
        } catch (Exception ex) {
            FAFUtils.throwEx("this model setting is erro", ex);
        }
    }

    public DynamicObjectCollection getDimensionEntry() {
        return dynamic.getDynamicObjectCollection("dimension_entry");
    }

    public DynamicObjectCollection getMeasureEntry() {
        return dynamic.getDynamicObjectCollection("measure_entry");
    }

    /**
     * Built once from both entries and sorted by each column's index, so measures and dimensions
     * interleave by index; later edits to the entries are not reflected in the cached list.
     */
    public List<ColumnProp> getAllColumn() {
        if (columnProps == null) {
            DynamicObjectCollection dEntry = getDimensionEntry();
            DynamicObjectCollection mEntry = getMeasureEntry();
            columnProps = new ArrayList<>(dEntry.size() + mEntry.size());
            for (DynamicObject dynamicObject : dEntry) {
                // Dimension columns receive the database type code.
                ColumnProp prop = DimensionProp.create(dynamicObject, this.getDataBaseType().getCode());
                columnProps.add(prop);
            }
            for (DynamicObject dynamicObject : mEntry) {
                ColumnProp prop = MeasureProp.create(dynamicObject);
                columnProps.add(prop);
            }
            columnProps.sort(Comparator.comparingInt(ColumnProp::getIndex));
        }
        return columnProps;
    }

    /**
     * Linear search over the cached list; returns null when no key matches, and a null key matches
     * a column whose key is null.
     */
    public ColumnProp getColumnProp(String key) {
        List<ColumnProp> allColumn = getAllColumn();
        for (ColumnProp prop : allColumn) {
            if (Objects.equals(key, prop.getKey())) {
                return prop;
            }
        }
        return null;
    }

    public DataBaseType getDataBaseType() {
        if (databaseType == null) {
            // Derived from the record once; after that only setDatabaseType changes it.
            this.databaseType = DataBaseType.getEnum(getDynamic());
        }
        return databaseType;
    }

    /**
     * Overrides the cached type, which changes every table field and view that later calls read or
     * write.
     */
    public void setDatabaseType(DataBaseType databaseType) {
        this.databaseType = databaseType;
    }

    public String getOrgNumber() {
        return getOrgField().getNumber();
    }

    @Override
    public Dimension getOrgField() {
        if (orgField == null) {
            generator();
        }
        if (orgField == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”的必要维度“组织”不能为空。", "ModelBusinessDynamic_13", "fi-psa-business", new Object[0]), this.getNumber()));
        }
        return orgField;
    }

    public String getPeriodNumber() {
        return getPeriodField().getNumber();
    }

    @Override
    public Dimension getPeriodField() {
        if (periodField == null) {
            generator();
        }
        if (periodField == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”的必要维度“时间/期间”不能为空。", "ModelBusinessDynamic_14", "fi-psa-business", new Object[0]), this.getNumber()));
        }
        return periodField;
    }

    public String getPeriodEntityId() {
        Dimension field = this.getPeriodField();
        if (field != null) {
            return field.getBaseEntityNumber();
        }
        return "";
    }

    public Dimension getAccountField() {
        if (this.accountField == null) {
            generator();
        }
        return this.accountField;
    }

    /**
     * Returns an empty string when the model has no account dimension.
     */
    public String getAccountNumber() {
        if (this.accountField == null) {
            generator();
        }
        if (periodField == null) {
            throw new KDBizException("not account period.");
        }
        return this.accountField == null ? "" : this.accountField.getNumber();
    }

    /**
     * The helper picks the number for the current database type.
     */
    public String getTableNumberView() {
        return ModelCommonServiceHelper.getTableNumberView(getDataBaseType(), getDynamic());
    }

    public String getTableNameView() {
        return ModelCommonServiceHelper.getTableNameView(getDataBaseType(),getDynamic());
    }

    public String getTableNumber() {
        return ModelCommonServiceHelper.getTableNumber(getDynamic());

    }

    /**
     * For example, "sales" becomes "dynsales" in tablenumber under DEFAULT, or "dymsales" in
     * tablenumberck under ClickHouse. The view is refreshed last because it is computed from the
     * type-specific field just written.
     */
    public void setTableNumber(String tablenumber) {
        inputTablenumber = tablenumber;

        DataBaseType dataBaseType = this.getDataBaseType();
        if (DataBaseType.DEFAULT.eq(dataBaseType)) {
            getDynamic().set("tablenumber", String.format("dyn%s", tablenumber));
        } else if (DataBaseType.ClickHouse.eq(dataBaseType)) {
            getDynamic().set("tablenumberck", String.format("dym%s", tablenumber));
        }
        getDynamic().set("tablenumberview", getTableNumberView());
    }

    /**
     * For example, "dynsales" yields the detail entity "dynsales_d".
     */
    public String getTableNumber_d() {
        return String.format("%s_d", this.getTableNumber());
    }

    /**
     * Same pattern as setTableNumber, without a prefix; the view must be refreshed after the
     * type-specific name is written.
     */
    public void setTableName(String tablename) {
        DataBaseType dataBaseType = this.getDataBaseType();
        if (DataBaseType.DEFAULT.eq(dataBaseType)) {
            getDynamic().set("tablename", tablename);
        } else if (DataBaseType.ClickHouse.eq(dataBaseType)) {
            getDynamic().set("tablenameck", tablename);
        }
        getDynamic().set("tablenameview", getTableNameView());
    }

    /**
     * Summary-table designer; summing merge is enabled, and the name is set only under zh_CN.
     */
    public MetaDesigner createMetaDesigner() {
        String tableNameView = ModelCommonServiceHelper.getTableNameView(getDataBaseType(),getDynamic());
        LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), tableNameView);
        MetaDesigner metaDesigner = new MetaDesigner(getDataBaseType(), getTableNumber(), tableName);
        metaDesigner.setSummingMerge(Boolean.TRUE);
        return metaDesigner;
    }

    /**
     * Detail-table designer. It uses the record-only overload of getTableNameView, appends a
     * localized detail suffix and disables summing merge.
     */
    public MetaDesigner createMetaDesigner_d() {
        String tableNameView = ModelCommonServiceHelper.getTableNameView(getDynamic());
        String tableName_d = String.format(ResManager.loadKDString("%s_明细表", "ModelBusinessDynamic_2", "fi-psa-business", new Object[0]), tableNameView);
        LocaleString tableName = new LocaleString(Lang.zh_CN.toString(), tableName_d);
        MetaDesigner metaDesigner = new MetaDesigner(getDataBaseType(), getTableNumber_d(), tableName);
        metaDesigner.setSummingMerge(Boolean.FALSE);
        return metaDesigner;
    }

    /**
     * Returns true for an unsaved model (id 0), meaning there is no table to drop. Otherwise it
     * throws when no table was created, when tasks are pending or running, or, outside ClickHouse,
     * when either table is sharded. A return of false means deletion may proceed.
     */
    public boolean cancelDeleteTable() {
        long pkvalue = getDynamic().getLong("id");
        if (pkvalue == 0L) {
            return true;
        }
        String tableNameView = getTableNameView();
        if (StringUtils.isBlank(tableNameView)) {
            throw new KDBizException(ResManager.loadKDString("该分析模型还未创建数据表，请先创建数据表。", "ModelBusinessDynamic_9", "fi-psa-business", new Object[0]));
        }
        String tableNumber = getTableNumber();
        String tableNumber_d = getTableNumber_d();
        if (ModelBusinessServiceHelper.isExistUnFinishedTask(pkvalue)) {
            throw new KDBizException(ResManager.loadKDString("该分析模型目前有待执行或执行中的任务，无法删除数据表。", "ModelBusinessDynamic_3", "fi-psa-business", new Object[0]));
        }

        if (!isCK() && (ModelCommonServiceHelper.isShardingEntity(tableNumber_d) || ModelCommonServiceHelper.isShardingEntity(tableNumber))) {
            throw new KDBizException(ResManager.loadKDString("该分析模型的数据表已做水平分表，无法删除数据表。", "ModelBusinessDynamic_4", "fi-psa-business", new Object[0]));
        }

        return false;
    }

    /**
     * A blank view number returns false without a metadata lookup; otherwise it checks whether
     * metadata with that number is registered.
     */
    @Override
    public boolean exsitTable() {
        String tableNumberView = this.getTableNumberView();
        if (StringUtils.isNotBlank(tableNumberView)) {
            return MetadataDao.checkNumber(tableNumberView);
        }
        return false;
    }

    /**
     * Checks the view number with "_d" appended, the detail table's metadata number.
     */
    public boolean exsitTable_d() {
        String tableNumberView = this.getTableNumberView();
        if (StringUtils.isNotBlank(tableNumberView)) {
            return MetadataDao.checkNumber(String.format("%s_d", tableNumberView));
        }
        return false;
    }

    /**
     * Both validations must pass before the designer saves the metadata; validNumber depends on
     * inputTablenumber from setTableNumber.
     */
    public void createTable() {
        validInput();

        validNumber();

        ModelMetaDesigner designer = ModelMetaDesigner.create(this);
        designer.save();
    }

    /**
     * Requires both view fields, so setTableNumber and setTableName must have run first.
     */
    public void validInput() {
        String tableNumberView = this.getTableNumberView();
        if (StringUtils.isBlank(tableNumberView)) {
            throw new KDBizException(ResManager.loadKDString("请先填写分析模型“数据表编号”。", "ModelBusinessDynamic_0", "fi-psa-business", new Object[0]));
        }
        String tableNameView = this.getTableNameView();
        if (StringUtils.isBlank(tableNameView)) {
            throw new KDBizException(ResManager.loadKDString("请先填写分析模型“数据表名称”。", "ModelBusinessDynamic_1", "fi-psa-business", new Object[0]));
        }

    }

    /**
     * First rejects a prefixed number already stored on any analysis model, then rejects one
     * already registered as metadata for the summary or the "_d" detail table. Other database
     * types skip the model check.
     */
    private void validNumber() {
        boolean exists = false;
        DataBaseType dataBaseType = this.getDataBaseType();
        if (DataBaseType.DEFAULT.eq(dataBaseType)) {
            exists = QueryServiceHelper.exists("psa_analysismodel", new QFilter("tablenumber", "=", String.format("dyn%s", inputTablenumber)).toArray());
        } else if (DataBaseType.ClickHouse.eq(dataBaseType)) {
            exists = QueryServiceHelper.exists("psa_analysismodel", new QFilter("tablenumberck", "=", String.format("dym%s", inputTablenumber)).toArray());

        }

        if (exists) {
            throw new KDBizException(ResManager.loadKDString("当前“数据表编号”已被使用，请修改后重试。", "ModelBusinessDynamic_10", "fi-psa-business", new Object[0]));
        }

        boolean tExists = this.exsitTable();
        if (tExists) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在标识为“%s”的基础资料，无法创建数据表，请修改“数据表编号”后重试。", "ModelBusinessDynamic_11", "fi-psa-business", new Object[0]), this.getTableNumberView()));
        }

        boolean tExists_d = this.exsitTable_d();
        if (tExists_d) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在标识为“%s_d”的基础资料，无法创建数据表，请修改“数据表编号”后重试。", "ModelBusinessDynamic_12", "fi-psa-business", new Object[0]), this.getTableNumberView()));
        }

    }

    /**
     * Only version "1" models may change an existing table.
     */
    public boolean saveTableChange() {
        this.validVersion();

        ModelMetaDesigner designer = ModelMetaDesigner.create(this);
        return designer.saveTableChange();
    }

    /**
     * A model without a table passes; otherwise the version must be exactly the string "1".
     */
    public void validVersion() {
        String tablenumber = this.getTableNumberView();
        if (StringUtils.isBlank(tablenumber)) return;
        String fVersion = getDynamic().getString("version");
        if (!Objects.equals(fVersion, "1")) {
            throw new KDBizException(ResManager.loadKDString("当前分析模型版本过低，暂不支持该操作，请先完成分析模型升级。", "ModelBusinessDynamic_5", "fi-psa-business", new Object[0]));
        }

    }

    /**
     * Marks the record with the new version code and persists it.
     */
    public void saveChange() {
        getDynamic().set("version", ModelVersionEnum.new_version.getCodeStr());
        SaveServiceHelper.save(new DynamicObject[]{getDynamic()});
    }

    /**
     * The designer is created and deletes the table before the fields are cleared, because it
     * reads the table number from this model. Only the current type's fields are blanked, along
     * with both view fields, and then the record is saved.
     */
    public void deleteTable() {
        DataBaseType dataBaseType = this.getDataBaseType();

        ModelMetaDesigner designer = ModelMetaDesigner.create(this);
        designer.delete();

        if (DataBaseType.DEFAULT.eq(dataBaseType)) {
            getDynamic().set("tablenumber", "");
            getDynamic().set("tablename", "");
        } else if (DataBaseType.ClickHouse.eq(dataBaseType)) {
            getDynamic().set("tablenumberck", "");
            getDynamic().set("tablenameck", "");
        }
        getDynamic().set("tablenumberview", "");
        getDynamic().set("tablenameview", "");

        SaveServiceHelper.save(new DynamicObject[]{getDynamic()});
    }

    /**
     * The metadata check runs first and short-circuits, so the "1=1" query, which matches any row,
     * is only issued against a detail entity that exists.
     */
    public boolean exsitData() {
        return exsitTable_d() && QueryServiceHelper.exists(getTableNumber_d(), QFilter.of("1=1", new Object[0]).toArray());
    }

    /**
     * Tries DEFAULT and then ClickHouse, and leaves the cached type set to the last one tried.
     * This changes what later calls on this instance read and write.
     */
    public boolean anyDbExsitData() {
        this.setDatabaseType(DataBaseType.DEFAULT);
        if (this.exsitData()) {
            return true;
        }
        this.setDatabaseType(DataBaseType.ClickHouse);
        return this.exsitData();
    }

    /**
     * Checks, in order, that the name view is filled, the version is "1", and metadata for both
     * the summary and detail tables exists; each failure names the model.
     */
    public void validToUse() {
        String tableNumberView = getTableNameView();
        if (StringUtils.isBlank(tableNumberView)) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”数据表未创建或已删除。", "ModelBusinessDynamic_6", "fi-psa-business", new Object[0]), getDynamic().getString("name")));
        }
        this.validVersion();

        boolean tExists = this.exsitTable();
        if (!tExists) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”汇总数据表元数据不存在，请确认是否被删除。", "ModelBusinessDynamic_7", "fi-psa-business", new Object[0]), getDynamic().getString("name")));
        }

        boolean tExists_d = this.exsitTable_d();
        if (!tExists_d) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”明细数据表元数据不存在，请确认是否被删除。", "ModelBusinessDynamic_8", "fi-psa-business", new Object[0]), getDynamic().getString("name")));
        }

    }

    /**
     * Only bd_period periods are filtered, by the period dimension's group id as period type and
     * excluding adjustment periods; any other period entity gets null, meaning no filter.
     */
    public QFilter getPeriodTypeFilter() {
        String periodEntityid = getPeriodEntityId();
        if (Objects.equals("bd_period", periodEntityid)) {
            return new QFilter("periodtype", "=", getPeriodField().getGroupID()).and("isadjustperiod", "=", "0");
        }
        return null;

    }

    /**
     * Passes the period entity and the filter, which may be null, to the helper.
     */
    public Object getNowPrePeriodId() {
        return ModelBusinessServiceHelper.getNowPrePeriodId(getPeriodEntityId(), getPeriodTypeFilter());
    }

    public Object getSystemPkvalue() {
        return getDynamic().getLong("analysis_system_id");
    }

    /**
     * Goes through getDataBaseType, so it reflects any override from setDatabaseType.
     */
    public boolean isCK() {
        return DataBaseType.ClickHouse.eq(getDataBaseType());
    }


    /**
     * Detail rows start uncollected (fcollectstatus 0), with foperationstatus 1 on ClickHouse and
     * 0 otherwise, and record the source form id.
     */
    public XSQLBuilder buildXSQLBuilderInsertDetail(RowMeta rowMeta, String sourceformid) {
        XSQLBuilder builder = buildXSQLBuilderInsert(this.getTableNumber_d(), rowMeta);
        builder.insert("fcollectstatus", 0L).insert("foperationstatus", isCK() ? 1L : 0L).insert("fdatastatus", 0L).insert("fdel", 0L).insert("fsituationtype", 0L).insert("foffstatus", 0L).insert("fsourceformid", sourceformid);
        return builder;
    }

    /**
     * Summary rows differ from detail rows by fcollectstatus 1 and carry no source form id.
     */
    public XSQLBuilder buildXSQLBuilderInsertSum(RowMeta rowMeta) {
        XSQLBuilder builder = buildXSQLBuilderInsert(this.getTableNumber(), rowMeta);
        builder.insert("fcollectstatus", 1L).insert("foperationstatus", isCK() ? 1L : 0L).insert("fdatastatus", 0L).insert("fdel", 0L).insert("fsituationtype", 0L).insert("foffstatus", 0L);
        return builder;
    }

    /**
     * For example, entity "dynsales_d" targets table "t_dynsales_d", and a row meta field "amount"
     * becomes column "famount" with the field's data type.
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
     * Looks up field keys on the summary entity's metadata, not the detail entity's.
     */
    public boolean existField(String fieldKey) {
        return EntityMetadataCache.getDataEntityType(getTableNumber()).getAllFields().containsKey(fieldKey);
    }


    /**
     * Constant model type for this kind of index source.
     */
    @Override
    public String getModelType() {
        return "0";
    }

    @Override
    public String getEntitynumber() {
        return getTableNumber();
    }

    /**
     * Cached after the first call; each entry's "dimension" reference provides the primary key,
     * whereas generator reads "dimension_id".
     */
    @Override
    public List<Dimension> getDimensions() {
        if (dimensions == null) {
            dimensions = new ArrayList<>();
            DynamicObjectCollection entryEntity = getDimensionEntry();
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject dimensionDyn = dynamicObject.getDynamicObject("dimension");
                dimensions.add(Dimension.create(dimensionDyn.getPkValue()));
            }
        }
        return dimensions;
    }

    /**
     * Same lazy caching as getDimensions, reading each entry's "measure" reference.
     */
    @Override
    public List<Measure> getMeasures() {
        if (measures == null) {
            measures = new ArrayList<>();
            DynamicObjectCollection entryEntity = getMeasureEntry();
            for (DynamicObject dynamicObject : entryEntity) {
                DynamicObject dimensionDyn = dynamicObject.getDynamicObject("measure");
                measures.add(Measure.create(dimensionDyn.getPkValue()));
            }
        }
        return measures;
    }
}
