/*
 * Defines the contract for one kind of vector repository: create its schema, sync business objects
 * into it, delete entries, and handle the vector service's data-state and search callbacks, which
 * take and return JSON strings.
 */
package kd.fi.psa.business.base.vector.processor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.vector.dto.CreateSchemaResult;

/**
 * A processor turns its business objects into vector rows and turns search hits back into result
 * rows.
 */
public interface IVectorProcessor {

    /**
     * 向量表创建
     * @param agentParamDy
     */
    CreateSchemaResult createSchema(DynamicObject agentParamDy);

    /**
     * 同步数据 可以根据 synDataJson自定义
     * @param dataDys
     * @param synDataJson
     */
    boolean synData(DynamicObject[] dataDys, Map<String, Object> synDataJson);


    /**
     * 删脏数据  或配置变更需要清理
     * @param schemaNumber
     * @param dataIds
     */
    void deleteData(String schemaNumber, List<Object> dataIds);


    /**
     * 回调同步数据状态
     * @param data
     */
    void dataStateCallback(String data);

    /**
     * 搜索结果
     * @param searchParam
     */
    String searchCallback(String searchParam);
}
