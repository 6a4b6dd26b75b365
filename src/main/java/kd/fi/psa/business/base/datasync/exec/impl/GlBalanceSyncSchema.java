/*
 * Builds general-ledger balance inputs for a sync scheme. getInputs creates a FAFDataSyncDTO once
 * from the first call's org and period ids, then on each call appends the transfer select fields
 * and walks a FAFGlBalanceParamIterator. Each BalanceQueryParam is wrapped in a
 * GlBalanceCustomizedInput, and all of them share one cached row meta. When the period source is
 * psa_analysisperiod with a mapping select type, period ids are translated through that mapping
 * before the DTO is built. validExecute accepts only a bd_accountview account and a bd_period or
 * psa_analysisperiod period, while condition-type measures are parsed into conditionMap and
 * accountSelectField on first use.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasource.dynamic.EntityDataSource;
import kd.fi.psa.business.base.datasync.FAFDataSyncDTO;
import kd.fi.psa.business.base.datasync.FAFGlBalanceParamIterator;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.input.glbalance.GlBalanceCustomizedInput;
import kd.fi.psa.business.base.datasync.param.BalanceQueryParam;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.SelectTypeEnum;
import kd.fi.psa.common.base.util.CalculateCondition;

/**
 * 总账余额 - 同步方案
 */
public class GlBalanceSyncSchema extends EntitySyncSchema{

    private static final Log logger = LogFactory.getLog(GlBalanceSyncSchema.class);

    private static final long serialVersionUID = 3219046698895757409L;

    /**
     * 取值内容类型 - 条件时 - 外部账页配置的取值内容字段集合
     */
    private final Set<String> accountSelectField = new HashSet<>(10);

    /**
     * 取值内容类型 - 条件时 - 指标公式换算对象
     */
    protected Map<String, CalculateCondition> conditionMap = new HashMap<>(10);

    /**
     * Built on the first getInputs call and reused afterwards, so org, period and time values
     * passed on later calls do not change it; exposed through getSyncDTO.
     */
    private FAFDataSyncDTO syncDTO;

    public GlBalanceSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
    }

    /**
     * Balance sources add no extra sync dimensions; the returned map is immutable.
     */
    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        return Collections.emptyMap();
    }

    /**
     * 初始化取值 - 条件列
     */
    public void initAccountSelectField() {
        try {
            // Only measures whose select type is CONDITION and whose condition_tag is non-empty
            // are parsed; all other measures leave both collections untouched.
            for (DynamicObject measure : getMeasureMapEntry()) {
                String conditionString = measure.getString("condition_tag");
                if (SelectTypeEnum.CONDITION.getCode().equals(measure.getString("selecttype"))
                        && StringUtils.isNotEmpty(conditionString)) {
                    // Conditions are parsed against gl_balance and keyed by measure number, so a
                    // later measure with the same number replaces the earlier entry.
                    CalculateCondition condition = new CalculateCondition("gl_balance", conditionString);
                    conditionMap.put(measure.getString("measure.number"), condition);
                    Set<String> propertys = condition.parseProperty();
                    for (String property : propertys) {
                        // Each property containing account. becomes an aliased select, e.g.
                        // account.name gives "name as account.name".
                        if (property.contains("account.")) {
                            accountSelectField.add(property.substring("account.".length())+ " as " + property);
                        }
                    }
                }
            }
            // id is added only when some account property was found; otherwise the set stays empty
            // and getAccountSelectField parses again on every call.
            if (!accountSelectField.isEmpty()) {
                accountSelectField.add("id");
            }
        } catch (Exception ex) {
            // Any failure, including a condition parse error, is logged and rethrown as a
            // KDBizException that carries only the original message.
            logger.info("faf-sync-data: GlBalanceSyncSchema", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取数据源的余额数据作为输入
     *
     * @param params
     * @return 输入流列表的列表
     */
    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        if (syncDTO == null) {

            // Period parameters start as the requested ids and are replaced only for a mapped
            // analysis period.
            Object[] periodParams = params.getPeriodIdSet().toArray(new Long[0]);

            if ("psa_analysisperiod".equals(params.getPeriodEntityName())) {

                // Finds the scheme's mapping row for the model's period dimension; the first match
                // wins.
                Optional<DynamicObject> periodFieldOpt = getDynamic().getDynamicObjectCollection("dimensionmapentry")
                    .stream().filter(x -> x.getString("dimension.number").equals(syncModel.getPeriodNumber())).findFirst();

                if (periodFieldOpt.isPresent()) {
                    DynamicObject periodObj = periodFieldOpt.get();
                    // 映射关系
                    if ("2".equals(periodObj.getString("dimensionselecttype"))) {
                        // Values of all mapping maps are flattened and de-duplicated, e.g. {a=10}
                        // and {b=10, c=11} give period params [10, 11].
                        List<Map<String, Object>> periods = mappingPeriodParams(params.getPeriodIdSet());
                        periodParams = periods.stream().flatMap(x -> x.values().stream()).distinct().toArray();
                    }
                }

            }

            syncDTO = new FAFDataSyncDTO(syncModel.getDynamic(), getDynamic(),
                    params.getOrgIdSet().toArray(new Long[0]),
                    periodParams,
                    params.getTimeType(), params.getStartDate(), params.getEndDate());
        }
        // Select fields are appended on every call, including calls that reuse an existing DTO.
        syncDTO.appendSelectFields(getDataTransfers());

        // The iterator draws its orgs and periods from the DTO, not from params, together with the
        // account field's group_id and the data source's book type id.
        FAFGlBalanceParamIterator iterator = new FAFGlBalanceParamIterator(syncDTO.getOrgIdSet(),
                syncDTO.getPeriodIdSet(), syncModel.getAccountField().getLong("group_id"), getDataSource().getBookTypeId(), syncDTO);

        // The data source's issubstractpl flag is copied onto every request.
        boolean isSubtractPl = getDataSource().getDynamic().getBoolean("issubstractpl");

        List<Input> inputs = new ArrayList<>(8);
        while (iterator.hasNext()) {
            BalanceQueryParam request = iterator.next();
            request.setSubstractPL(isSubtractPl);
            // Every input gets the row meta built from the selector set seen on the first request;
            // selector sets on later requests do not change it.
            inputs.add(new GlBalanceCustomizedInput(getSourceRowMeta(iterator.getSelectorSet()), request));
        }
        // All requests form one group inside a single-element outer list.
        return Collections.singletonList(inputs);
    }


    /**
     * 判断方案的科目和期间类型是否支持同步
     * 目前只支持会计科目+会计期间或分析周期
     *
     * @return
     */
    public boolean validExecute() {
        DynamicObject accountField = syncModel.getAccountField();
        DynamicObject periodField = syncModel.getPeriodField();

        String entityNumber = accountField.getString("dimensionsource.number");
        // Any account dimension source other than bd_accountview stops the sync.
        if (!"bd_accountview".equals(entityNumber)) {
            logger.info("MACC-BALANCE: accountType noMatch" + entityNumber);
            return false;
        }

        String periodEntityNumber = periodField.getString("dimensionsource.number");
        if (!"bd_period".equals(periodEntityNumber) && !"psa_analysisperiod".equals(periodEntityNumber) ) {
            logger.info("MACC-BALANCE: periodType noMatch" + entityNumber);
            return false;
        }
        // 周期维度如果是映射关系，其源维度的选择范围如果大于1个，或源期间不是bd_period，则不支持
        if ("psa_analysisperiod".equals(periodEntityNumber)) {

            DynamicObject schema = getDynamic();

            Optional<DynamicObject> periodFieldOpt = schema.getDynamicObjectCollection("dimensionmapentry")
                    .stream().filter(x -> x.getString("dimension.number").equals(syncModel.getPeriodNumber())).findFirst();

            if (periodFieldOpt.isPresent()) {
                DynamicObject periodObj = periodFieldOpt.get();
                // 映射关系
                if ("2".equals(periodObj.getString("dimensionselecttype"))) {
                    DynamicObject mappingRelationShip = periodObj.getDynamicObject("mappingrelationship");
                    if (mappingRelationShip != null) {
                        // sourcedim is cast to a multi-basedata collection, and its fbasedataid_id
                        // values are the source dimension ids.
                        MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) mappingRelationShip.get("sourcedim");
                        List<Long> pkids = collection.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
                        // A mapping with more than one source dimension is rejected.
                        if (!pkids.isEmpty() && pkids.size() > 1) {
                            logger.info("MACC-BALANCE: periodType noMatch" + entityNumber);
                            return false;
                        }
                        // The source dimension is loaded from cache as psa_dimension and must
                        // itself be sourced from bd_period.
                        Map<Object, DynamicObject> dimensions = BusinessDataServiceHelper.loadFromCache(pkids.toArray(new Long[0]), "psa_dimension");

                        Optional<DynamicObject> first = dimensions.values().stream().filter(x -> "bd_period".equals(x.getString("dimensionsource.number"))).findFirst();
                        if (!first.isPresent()) {
                            logger.info("MACC-BALANCE: periodType noMatch" + entityNumber);
                            return false;
                        }
                    }
                }
            }
        }
        // A missing mapping row, a non-mapping select type or a null mapping relationship all fall
        // through to acceptance.
        return true;
    }

    /**
     * Row meta is created once and held in the inherited sourceRowMeta field, so selector sets
     * passed on later calls are ignored.
     */
    private RowMeta getSourceRowMeta(Set<String> selectorSets) {
        if (sourceRowMeta == null) {
            generatorSourceRowMeta(selectorSets);
        }
        return sourceRowMeta;
    }

    /**
     * 根据取值字段生成rowmeta，并追加期间字段
     */
    private void generatorSourceRowMeta(Set<String> selectorSets) {
        // Selectors are joined with commas and period is appended, e.g. {account, endbalance}
        // gives "account,endbalance,period" for gl_balance.
        sourceRowMeta = ORM.create().createRowMeta("gl_balance", String.join(",", selectorSets) + ",period");
    }

    public FAFDataSyncDTO getSyncDTO() {
        return syncDTO;
    }

    /**
     * Parses condition fields on first use and returns the internal set itself, so callers that
     * modify it change this schema's state.
     */
    public Set<String> getAccountSelectField() {

        if (accountSelectField.isEmpty()) {
            initAccountSelectField();
        }

        return accountSelectField;
    }

    /**
     * For comassist1 and comassist2, the referenced entity comes from the account's auxiliary
     * configuration: the valuesource number for DATABASE, bos_assistantdata_detail for
     * ASSISTANTDATA, and an empty name for anything else. Other properties use the parent rule.
     */
    @Override
    protected String getSourceRefFieldEntityname(DataSyncDimension syncDimension) {
        IDataEntityProperty property = syncDimension.getSourceProperty();
        if (property != null && ("comassist1".equals(property.getName()) || "comassist2".equals(property.getName()))) {
            DynamicObject accountField = syncModel.getAccountField();
            // The cast requires the data source to be an EntityDataSource.
            Map<String, DynamicObject> comassist = ((EntityDataSource) getDataSource()).getComassist(accountField);

            DynamicObject dynamicObject = comassist.get(property.getName());
            if (dynamicObject != null) {
                if (FAFDimensionTypeEnum.DATABASE.eq(dynamicObject.getString("valuesourcetype"))) {
                    return dynamicObject.getString("valuesource.number");
                }
                if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dynamicObject.getString("valuesourcetype"))) {
                    return "bos_assistantdata_detail";
                }
            }
            return "";

        }
        return super.getSourceRefFieldEntityname(syncDimension);
    }

    /**
     * Maps requested period ids through the configured mapping for the period dimension; a null
     * result means no mapping and raises a business error, while an empty list passes through.
     */
    private List<Map<String, Object>> mappingPeriodParams(Set<Long> periodIdSet) {
        String fieldNumber = syncModel.getPeriodNumber();
        List<Map<String, Object>> mapList = mappingParams(fieldNumber, periodIdSet);
        if (mapList != null) {
            return mapList;
        } else {
            throw new KDBizException(ResManager.loadKDString("必要维度“期间”没有配置映射关系。",   "BcmSyncSchema_1", "macc-faf-business", new Object[0]));
        }
    }
}
