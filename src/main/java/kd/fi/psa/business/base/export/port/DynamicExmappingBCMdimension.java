/*
 * Sets up the mapping importer for psa_cmdimmapping records of one analysis system. It selects
 * them by analysis_system and declares the four foreign keys that export turns into numbers and
 * import turns back into local ids.
 */
package kd.fi.psa.business.base.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.export.DynamicLink;

/**
 * 此类是为DynamicExDimension、DynamicExMeasure添加外键处理逻辑
 */
public class DynamicExmappingBCMdimension extends DynamicExmapping {

    public DynamicExmappingBCMdimension(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    @Override
    public String getKey() {
        return "psa_cmdimmapping:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("导入的维度对应的合并体系", "DynamicExmappingBCMdimension_0", "fi-psa-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "psa_cmdimmapping";
    }

    /**
     * 导入的过滤规则
     **/
    @Override
    public QFilter getQFilter() {
        // Only mappings belonging to the analysis system passed to the constructor are exported.
        return new QFilter("analysis_system", "=", getPkvalue());
    }

    @Override
    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
        // cmmodel must come before cmdimension, so that on import cmmodel already holds the local
        // model id when cmdimension is filtered by it.
        linkConfigs.add(new DynamicLink("analysis_system", new DynamicExSystem()));
        linkConfigs.add(new DynamicLink("dimension", new DynamicExDimension()));
        linkConfigs.add(new DynamicLink("cmmodel", "bcm_model"));
        linkConfigs.add(new DynamicLink("cmdimension", "bcm_dimension"));
    }

    //关联Link的过滤方法
    @Override
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink link) {
        // A dimension number is only unique within a model, so cmdimension is matched by number
        // and by this record's already-resolved cmmodel.
        if ("cmdimension".equals(link.getLinkfield())) {
            //注意主数据中模型，维度唯一性影响 ？
            return new QFilter("model", "=", dynamic.get("cmmodel")).and(getNumberKey(link.getEntityname()), "=", link.getNumber());
        }
        return super.linkQFilter(dynamic, link);
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        // Both overrides pass records through unchanged.
        return importDyn;
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }
}
