/*
 * Builds the BCM side of a sync schema: which target dimensions and measures come from BCM, and
 * how a sync request becomes BCM API inputs. The constructor loads the dimension mappings and the
 * per-measure member filters. getInputs then crosses the mapped organizations, the periods and the
 * data source's scenario members, producing one input list per combination with at most one
 * request per measure. The import maps (source number to dimension, member combination to measure
 * number) are read by the executor to pivot and translate the fetched rows.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.datasource.dynamic.BcmDataSource;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.input.bcm.BCMCustomizedInput;
import kd.fi.psa.business.base.datasync.exec.input.bcm.BcmApiFilter;
import kd.fi.psa.business.base.datasync.exec.input.bcm.BcmApiRequest;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;

/**
 * 
 * bcm 同步方案对象
 */
@SuppressWarnings("rawtypes")
public class BcmSyncSchema extends NoEntitySyncSchema<BcmDataSource> {

    private static final long serialVersionUID = -2294932806082469384L;

    // 来源为bcm的维度
    private final List<BcmSyncDimension> bcmDimensions = new ArrayList<>();
    // 来源为bcm的度量
    private final List<BcmSyncMeasure> bcmMeasures = new ArrayList<>();

    public BcmSyncSchema(DynamicObject schemaDynamic, DataSyncModel syncModel, DataSource dataSource) {
        super(schemaDynamic, syncModel, dataSource);
        initRefInfo();
    }

    /**
     * Only dimension entries whose dimension has systemsource "2" are used, and each must have a
     * row in psa_cmdimmapping. Measures with the same systemsource become BcmSyncMeasure objects,
     * and each runs its own mapping query.
     */
    private void initRefInfo() {
        // Keyed by dimension primary key so that each mapping row can find its schema entry. toMap
        // throws IllegalStateException if one dimension appears in two entries.
        Map<Object, DynamicObject> collect = getDimensionMapEntry().stream()
            .filter(entry -> StringUtils.equals("2", entry.getDynamicObject("dimension").getString("systemsource")))
            .collect(Collectors.toMap(entry -> entry.getDynamicObject("dimension").getPkValue(), entry -> entry));
        QFilter qfilter = new QFilter("dimension", "in", collect.keySet());
        try (DataSet dataSet = ORM.create().queryDataSet("BcmSyncDimension.new", "psa_cmdimmapping",
            "dimension,cmmodel,cmdimension,cmdimnumber,membermodel", qfilter.toArray())) {
            for(Row next : dataSet) {
                Object pkvalue = next.get("dimension");
                DynamicObject entry = collect.get(pkvalue);
                DynamicObject dimension = entry.getDynamicObject("dimension");
                BcmSyncDimension syncDimension = new BcmSyncDimension(dimension);
                syncDimension.setSourceNumber(next.getString("cmdimnumber"));
                syncDimension.setCmmodel(next.getLong("cmmodel"));
                syncDimension.setsDimensionId(next.getLong("cmdimension"));
                syncDimension.setsDimensionEntityname(next.getString("membermodel"));
                syncDimension.setSelectType(entry.getString("dimensionselecttype"));// 维度配置的取值字段
                bcmDimensions.add(syncDimension);
            }
        }
        // A dimension with no mapping row, or with several, makes the counts differ. For example,
        // three BCM dimensions configured but only two mapped gives 2 != 3, and the whole schema
        // fails to build.
        if(bcmDimensions.size() != collect.size()) {
            throw new KDBizException("import dimension setting not match size.");// 维度配置可能需要导入的未全部配置
        }
        for(DynamicObject entry : getMeasureMapEntry()) {
            DynamicObject measure = entry.getDynamicObject("measure");
            if(StringUtils.equals("2", measure.getString("systemsource"))) {
                BcmSyncMeasure syncDimension = new BcmSyncMeasure(measure);
                bcmMeasures.add(syncDimension);
            }
        }
    }

    public List<BcmSyncDimension> getBcmDimensions() {
        return bcmDimensions;
    }

    public List<BcmSyncMeasure> getBcmMeasures() {
        return bcmMeasures;
    }

    @Override
    protected Map<String, DataSyncDimension> getXSyncDimensionMap() {
        // Keyed by the target dimension number, unlike getImportDimionsionMap, which keys by the
        // BCM source number.
        return bcmDimensions.stream().collect(Collectors.toMap(BcmSyncDimension::getNumber, d -> d));
    }

    public String[] getImportDimionsions() {
        return bcmDimensions.stream().map(DataSyncDimension::getSourceNumber).toArray(String[]::new);
    }

    /**
     * 
     * @return bcm维度编码 -> BcmSyncDimension
     */
    public Map<String, BcmSyncDimension> getImportDimionsionMap() {
        return bcmDimensions.stream().collect(Collectors.toMap(DataSyncDimension::getSourceNumber, o -> o));
    }

    /**
     * The key is the member combination from getMembersMap, so two measures mapped to identical
     * combinations make toMap throw IllegalStateException.
     */
    public Map<Map<String, String>, String> getImportMeasureMap() {
        return bcmMeasures.stream().collect(Collectors.toMap(BcmSyncMeasure::getMembersMap, BcmSyncMeasure::getNumber));
    }

    @Override
    public List<List<Input>> getInputs(DataSyncParams params) {
        List<List<Input>> inputList = new ArrayList<>();
        List<Object> entityList = mappingOrgParams(params.getOrgIdSet());
        List<Map<String, Object>> periodList = mappingPeriodParams(params.getPeriodIdSet());
        List<String> scenarioMembers = getDataSource().getScenarioMembers();
        for(Object entity : entityList) {
            for(Map<String, Object> period : periodList) {
                for(String scenarioMember : scenarioMembers) {
                    // 一个接口一次只能提取1个组织、1个期间
                    List<Input> inputs = new ArrayList<>();
                    for(BcmSyncMeasure bcmMeasure : bcmMeasures) {
                        BcmApiRequest request = new BcmApiRequest();
                        request.setDataSourceNumber(getDataSource().getNumber());
                        request.setModelNum(getDataSource().getModelNum());
                        // Year, Period and Scenario are set as fixed dimensions on the request
                        // rather than as filters. A missing Year or Period key becomes the string
                        // "null" through String.valueOf.
                        Map<String, String> fixDim = new LinkedHashMap<>(4);
                        fixDim.put("Year", String.valueOf(period.get("Year")));
                        fixDim.put("Period", String.valueOf(period.get("Period")));
                        fixDim.put("Scenario", scenarioMember);
                        request.setFixDim(fixDim);
                        BcmApiFilter entityFilter = new BcmApiFilter("Entity", "10");
                        if(entity == null) {
                            continue;
                        }
                        entityFilter.getVal().add(String.valueOf(entity));
                        request.getFilters().add(entityFilter);
                        // Measure filters come after the entity filter, followed by the data
                        // source filters not already present.
                        request.getFilters().addAll(getSchemaFilters(bcmMeasure));
                        if(request.valid()) {
                            inputs.add(new BCMCustomizedInput(getSourceRowMeta(), request));
                        }
                    }
                    inputList.add(inputs);
                }
            }
        }
        return inputList;
    }

    /**
     * Reduces the mapped values to their distinct "Entity" members, so two organization ids mapped
     * to the same BCM entity yield only one set of requests.
     */
    private List<Object> mappingOrgParams(Set<Long> orgIdSet) {
        String fieldNumber = this.syncModel.getOrgNumber();
        List<Map<String, Object>> mapList = this.mappingParams(fieldNumber, orgIdSet);
        if(mapList != null) {
            return mapList.stream().map(stringMap -> stringMap.get("Entity")).distinct().collect(Collectors.toList());
        } else {
            throw new KDBizException(
                ResManager.loadKDString("必要维度“组织”没有配置映射关系。", "BcmSyncSchema_0", "fi-psa-business", new Object[0]));
        }
    }

    private List<Map<String, Object>> mappingPeriodParams(Set<Long> periodIdSet) {
        String fieldNumber = this.syncModel.getPeriodNumber();
        List<Map<String, Object>> mapList = this.mappingParams(fieldNumber, periodIdSet);
        if(mapList != null) {
            return mapList;
        } else {
            throw new KDBizException(
                ResManager.loadKDString("必要维度“期间”没有配置映射关系。", "BcmSyncSchema_1", "fi-psa-business", new Object[0]));
        }
    }

    /**
     * Measure filters take precedence: a data source filter is added only when the measure set
     * holds no equal filter, as judged by BcmApiFilter's equals.
     */
    private List<BcmApiFilter> getSchemaFilters(BcmSyncMeasure bcmMeasure) {
        Set<BcmApiFilter> measureFilters = bcmMeasure.getFilters();
        ArrayList<BcmApiFilter> list = new ArrayList<>(measureFilters);
        List<BcmApiFilter> datasourcefilters = this.getDataSource().getFilters();
        for(BcmApiFilter datasourcefilter : datasourcefilters) {
            if(!measureFilters.contains(datasourcefilter)) {
                list.add(datasourcefilter);
            }
        }
        return list;
    }

    /**
     * Built on the first call and then shared by every input this schema creates.
     */
    private RowMeta getSourceRowMeta() {
        if(sourceRowMeta == null) {
            generatorSourceRowMeta();
        }
        return sourceRowMeta;
    }

    /**
     * Creates one string column per source dimension, in data source order, plus a trailing
     * decimal column _psa_FMoney. For example, [Entity, Account] gives Entity, Account,
     * _psa_FMoney.
     */
    private void generatorSourceRowMeta() {
        BcmDataSource dataSource = this.getDataSource();
        List<String> allSourceDimensions = dataSource.getAllSourceDimensions();
        List<Field> list = new ArrayList<>(allSourceDimensions.size() + 1);
        for(String sourceDimension : allSourceDimensions) {
            list.add(new Field(sourceDimension, DataType.StringType));
        }
        list.add(new Field("_psa_FMoney", DataType.BigDecimalType));
        sourceRowMeta = new RowMeta(list.toArray(list.toArray(new Field[] {})));
    }
    @Override
    public List<ComboItem> getDimSelectTypeComboItems() {
        return Arrays.asList(DimensionSelectTypeEnum.SOURCE_DIMENSION.toComboItem(),
                DimensionSelectTypeEnum.MAPPING.toComboItem(),
                DimensionSelectTypeEnum.CONSTANT.toComboItem(),
                DimensionSelectTypeEnum.MAPPING_DIM.toComboItem());
    }
}
