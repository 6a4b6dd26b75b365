/*
 * Sets up the mapping importer for psa_cmmeasuremapping records of one analysis system. Besides
 * the header keys, each entryentity row carries a dimension and a member. The member's entity name
 * comes from the row's membermodel field, and both are looked up within the header's model.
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
public class DynamicExmappingBCMmeasure extends DynamicExmapping {

    public DynamicExmappingBCMmeasure(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    @Override
    public String getKey() {
        return "psa_cmmeasuremapping:";
    }

    @Override
    public String getTip() {
        return ResManager.loadKDString("导入的度量对应的合并体系", "DynamicExmappingBCMmeasure_0", "fi-psa-business", new Object[0]);
    }

    @Override
    public String getEntityName() {
        return "psa_cmmeasuremapping";
    }

    /**
     * 导入的过滤规则
     **/
    @Override
    public QFilter getQFilter() {
        return new QFilter("analysis_system", "=", getPkvalue());
    }

    @Override
    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
        // Header links come before entryLink, so cmmodel is resolved before the entry rows read it
        // through their parent.
        linkConfigs.add(new DynamicLink("analysis_system", new DynamicExSystem()));
        linkConfigs.add(new DynamicLink("measure", new DynamicExMeasure()));
        linkConfigs.add(new DynamicLink("cmmodel", "bcm_model"));
        DynamicLink entryLink = new DynamicLink("entryentity", "#");
        entryLink.getEntryconfigs().add(new DynamicLink("cmdimension", "bcm_dimension"));
        // "$membermodel" makes the member's entity name come from each row's membermodel value.
        entryLink.getEntryconfigs().add(new DynamicLink("memberid", "$membermodel"));
        linkConfigs.add(entryLink);
    }

    //关联Link的过滤方法
    @Override
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink link) {
        QFilter qFilter = super.linkQFilter(dynamic, link);

        // Entry rows have the header record as their parent, and the header's cmmodel already
        // holds the local model id, so the dimension is matched within that model.
        if ("cmdimension".equals(link.getLinkfield())) {
            //注意主数据中模型，维度唯一性影响 ？
            qFilter.and(new QFilter("model", "=", ((DynamicObject) dynamic.getParent()).get("cmmodel")));

        }
        // Members are matched through their dimension's model, using the same header cmmodel.
        if ("memberid".equals(link.getLinkfield())) {
            //注意主数据中模型，维度唯一性影响 ？
            qFilter.and(new QFilter("dimension.model", "=", ((DynamicObject) dynamic.getParent()).get("cmmodel")));

        }
        return qFilter;
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        // Keeps the new record unchanged.
        return newDynamic;
    }
}
