/*
 * Reads which dimensions an agent index uses and turns them into DTOs that describe the columns of
 * a budget template. getDimensionList first collects the index's dimension ids from its dimentry
 * rows, dropping organization and period entries. It then loads those dimensions from
 * psa_dimension and maps each one according to its dimension type. A fixed budget-target entry
 * that exists only in memory is appended last. queryAnalysisPeriod is a separate lookup of
 * psa_analysisperiod by number.
 */
package kd.fi.psa.business.base.budget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.budget.dto.AgentIndexBudgetDTO;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

/**
 * 智能体中
 * 1.记录指标选定的维度符合下载的模板中需要用到的数据
 * 2.查询指标选定的维度信息
 */
public class AgentIndexBudgetHelper {
    /**
     * 辅助资料明细的实体标识
     */
    public static final String ASST_DATA_KEY = "bos_assistantdata_detail";

    /**
     * 查询指标的相应字段信息
     */
    public static List<AgentIndexBudgetDTO> getDimensionList(Long indexId) {
        //1.查询指标--维度信息
        Set<Long> dimensionids = getIndexDimensionIds(indexId);
        return getDimensionInfoByIds(dimensionids);
    }

    /**
     * 查询维度信息，并追加预置的预算目标
     */
    public static List<AgentIndexBudgetDTO> getDimensionInfoByIds(Set<Long> dimensionids) {
        DynamicObject[] dynamicObjects = queryIndexDimensionDys(dimensionids);
        // When no dimension record is found, the result is an empty list, and the budget target is
        // not appended either.
        if (dynamicObjects.length == 0) {
            return new ArrayList<>(8);
        } else {
            List<AgentIndexBudgetDTO> dtos = new ArrayList<>(dynamicObjects.length);

            //3.解析
            //3.1转换dy--dto
            //3.2写入预算目标信息
            for (DynamicObject dy : dynamicObjects) {
                AgentIndexBudgetDTO agentIndexBudgetDTO = buildDimMappingDTO(dy);
                dtos.add(agentIndexBudgetDTO);
            }
            // Appended after all loaded dimensions, so it is always the final element of a
            // non-empty result.
            dtos.add(buildBudgetaryTarget());
            return dtos;
        }
    }

    /**
     * 查询某个指标的维度id（不含组织和期间）
     */
    public static Set<Long> getIndexDimensionIds(Long index) {
        //2.查询对应字段信息
        DynamicObject[] dynamicObjects = queryIndexDimensions(index);
        // A set, so a dimension referenced by several entries appears only once, and iteration
        // order does not follow entry order.
        Set<Long> dimensionids = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Keeps every entry whose dimnesstype is neither "0" nor "1". Analysis entries ("9"),
            // blank or unknown codes, and a null type all pass, because the constants' codes are
            // compared against the value.
            List<Long> dimensionDataIds = dynamicObject.getDynamicObjectCollection("dimentry").stream()
                    .filter(dy ->
                    {
                        //过滤掉dimnesstype==0(组织),dimnesstype==1(期间)
                        String dimNessType = dy.getString("dimnesstype");
                        return
                                !AgentIndexDimNessEnum.ORG.getCode().equals(dimNessType)
                                        && !AgentIndexDimNessEnum.PERIOD.getCode().equals(dimNessType);
                    })
                    .map(v -> v.getLong("dimension_id"))
                    .collect(Collectors.toList());
            dimensionids.addAll(dimensionDataIds);

        }
        return dimensionids;
    }

    /**
     * 按编号查询分析期间
     */
    public static DynamicObject queryAnalysisPeriod(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        return BusinessDataServiceHelper.loadSingle("psa_analysisperiod", qFilter.toArray());
    }


    /**
     * 构建预算目标（预置不存库）
     */
    private static AgentIndexBudgetDTO buildBudgetaryTarget() {
        AgentIndexBudgetDTO dto = new AgentIndexBudgetDTO();
        // A pkId of 0 marks the entry as not stored. Type OTHER makes upload validation treat its
        // column as plain text.
        dto.setPkId(0L);
        dto.setNumber("btarget");
        dto.setName(ResManager.loadKDString("预算目标", "AgentIndexBudgetHelper_0", "fi-psa-business"));
        dto.setType(FAFDimensionTypeEnum.OTHER.getCode());
        return dto;
    }


    /**
     * Copies id, number and name, then fills the fields for each type. A base-data dimension
     * records its source entity's number. An assistant-data dimension uses ASST_DATA_KEY plus the
     * assistant type id. An enum dimension gets a value-to-title map. Any other enum constant
     * falls to the default branch and leaves the type unset.
     */
    private static AgentIndexBudgetDTO buildDimMappingDTO(DynamicObject dimDynamicObject) {
        AgentIndexBudgetDTO dimensionDTO = new AgentIndexBudgetDTO();
        dimensionDTO.setPkId(dimDynamicObject.getLong("id"));
        dimensionDTO.setNumber(dimDynamicObject.getString("number"));
        dimensionDTO.setName(dimDynamicObject.getString("name"));
        String dimensionType = dimDynamicObject.getString("dimensiontype");
        switch (FAFDimensionTypeEnum.getEnum(dimensionType)) {
            case DATABASE:
                dimensionDTO.setType(dimensionType);
                dimensionDTO.setBaseDataSourceNumber(dimDynamicObject.getDynamicObject("dimensionsource").getString("number"));
                break;
            case ASSISTANTDATA:
                dimensionDTO.setType(dimensionType);
                dimensionDTO.setBaseDataSourceNumber(ASST_DATA_KEY);
                dimensionDTO.setAssistantDataTypeId(dimDynamicObject.getDynamicObject("assistantsource").getLong("id"));
                break;
            case OTHER:
                dimensionDTO.setType(dimensionType);
                break;
            case DENUMS:
                //枚举集（枚举值-枚举名称）
                Map<String, String> enumMap = dimDynamicObject.getDynamicObjectCollection("entryentityenums").stream()
                        .collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));
                dimensionDTO.setType(dimensionType);
                dimensionDTO.setEnumMap(enumMap);
                break;
            default:
                break;
        }
        return dimensionDTO;
    }


    /**
     * 查询指标信息（维度信息）
     */
    private static DynamicObject[] queryIndexDimensions(Long indexId) {
        // Loads only id, name, number and the dimension entries with their dimension and type,
        // which is everything getIndexDimensionIds reads.
        return BusinessDataServiceHelper.load("psa_agentindex",
                String.join(",", "id",
                        "name",
                        "number",
                        "dimentry" + "." + "dimension",
                        "dimentry" + "." + "dimnesstype"
                ),
                new QFilter("id", "=", indexId).toArray());
    }


    private static DynamicObject[] queryIndexDimensionDys(Set<Long> dimensionids) {
        QFilter qFilter = new QFilter("id", "in", dimensionids);
        // Selects the type and the three source fields that buildDimMappingDTO reads for each
        // type.
        return BusinessDataServiceHelper.load("psa_dimension",
                String.join(",", String.join(",", "id",
                        "name",
                        "number",
                        "dimensiontype",
                        "dimensionsource",
                        "assistantsource",
                        "entryentityenums"))
                , qFilter.toArray());
    }

}
