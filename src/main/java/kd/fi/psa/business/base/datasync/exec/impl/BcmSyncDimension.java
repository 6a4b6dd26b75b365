/*
 * Holds one synchronized dimension's BCM source settings (model id, dimension id and member
 * entity) and translates BCM member numbers into member ids. The schema fills the three fields
 * through the setters after construction. numberToId then builds its lookup lazily on the first
 * call, either from members loaded through DatasourceServiceHelper or, if loadIdToNumberMap ran
 * first, by inverting that cached id map. The setters must therefore run before the first lookup.
 * Calling loadIdToNumberMap before numberToId limits later lookups to the ids it was given.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.datasource.DatasourceServiceHelper;
import kd.fi.psa.business.base.datasource.dto.LoadMemberDTO;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.common.base.olap.OlapServerDimMemberMetaInfo;

/**
 * 
 * bcm维度sync对象
 */
public class BcmSyncDimension extends DataSyncDimension {

    private static final long serialVersionUID = -8814427511421570104L;

    // 模型id
    private Long cmmodel;
    // 维度id
    private Long sDimensionId;
    // 成员实体
    private String sDimensionEntityname;
    // 该维度存在的成员id -> number
    private Map<Object, String> idToNumber;
    // 该维度存在的成员number -> id
    private Map<String, Object> numberToId;

    public BcmSyncDimension(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * Runs once, when numberToId is first needed, and the branch depends on whether
     * loadIdToNumberMap has already filled idToNumber. Later calls to loadIdToNumberMap do not
     * rebuild this map.
     */
    private void loadNumberToId() {
        if (idToNumber == null) {
            LoadMemberDTO dto = new LoadMemberDTO();
            dto.setModelId(this.cmmodel);
            dto.setDimId(this.sDimensionId);
            dto.setDimNumber(this.getSourceNumber());
            dto.setDimEntityName(this.sDimensionEntityname);
            Map<String, OlapServerDimMemberMetaInfo> metaInfoMap = DatasourceServiceHelper.loadDimensionMembers(dto);
            Collection<OlapServerDimMemberMetaInfo> values = metaInfoMap.values();
            numberToId = new HashMap<>(values.size());
            // 跳过存储类型为“3”的成员
            for(OlapServerDimMemberMetaInfo value : values) {
                if(!"3".equals(value.getStorageType())) {
                    // If two members share a number, the one visited later overwrites the earlier
                    // id.
                    numberToId.put(value.getNumber(), value.getId());
                }
            }
        } else {
            // Inverts the id cache, so {101->"A", 102->"B"} becomes {"A"->101, "B"->102}. A number
            // held by two ids keeps the entry visited last.
            Set<Map.Entry<Object, String>> entries = idToNumber.entrySet();
            numberToId = new HashMap<>(entries.size());
            for(Map.Entry<Object, String> entry : entries) {
                numberToId.put(entry.getValue(), entry.getKey());
            }
        }
    }

    public void setCmmodel(Long cmmodel) {
        this.cmmodel = cmmodel;
    }

    public void setsDimensionId(Long sDimensionId) {
        this.sDimensionId = sDimensionId;
    }

    public void setsDimensionEntityname(String sDimensionEntityname) {
        this.sDimensionEntityname = sDimensionEntityname;
    }

    /**
     * Loads only the requested ids of this dimension whose status is "C" and enable is "1", so ids
     * failing those conditions are absent from both the result and the idToNumber cache.
     */
    public Map<Object, String> loadIdToNumberMap(Collection<Object> ids) {
        QFilter filter = new QFilter("dimension", "=", this.sDimensionId).and(new QFilter("id", "in", ids))
            .and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        ORM orm = ORM.create();
        try (DataSet dataSet = orm.queryDataSet("BcmSyncDimension.loadIdToNumberMap", this.sDimensionEntityname,
            "id,number", filter.toArray());) {
            Map<Object, String> idToNumber =
                StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet.iterator(), Spliterator.SORTED), false)
                    .collect(Collectors.toMap(row -> row.get("id"), row -> row.getString("number")));
            this.idToNumber = idToNumber;
            return idToNumber;
        }
    }

    /**
     * Returns null for a number with no loaded member, including members skipped for their storage
     * type or outside the ids cached by loadIdToNumberMap.
     */
    public Object numberToId(String number) {
        if (numberToId == null) {
            loadNumberToId();
        }
        return numberToId.get(number);
    }
}
