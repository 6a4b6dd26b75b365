/*
 * Exports the records of a mapping entity with their foreign keys written as numbers, and on
 * import turns those numbers back into local primary keys. The constructor has the subclass fill
 * linkConfigs. loadData then builds one DynamicLink array per record, with a slot for each config.
 * deSerialize walks the same arrays in the same order and sets each field, going into "#" entry
 * collections with their own configs. putDynamic stores each imported record in dynaMaps under
 * getKey(), keyed by the incoming primary key.
 */
package kd.fi.psa.business.base.export.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.export.DynamicExImport;
import kd.fi.psa.business.base.export.DynamicLink;
import kd.fi.psa.business.base.export.IDataExImport;
import kd.fi.psa.common.base.common.FAFUtils;

/**
 * 此类是为DynamicExDimension、DynamicExMeasure添加外键处理逻辑
 */
public abstract class DynamicExmapping extends DynamicExImport {
    /**
     * Filled once, during construction. Its order fixes the slot order of every exported
     * DynamicLink array and the order in which fields are resolved on import.
     */
    private final List<DynamicLink> linkConfigs = new ArrayList<>();

    public List<DynamicLink> getLinkConfigs() {
        return linkConfigs;
    }

    // 各个子体系定义默认外键行为
    public void setLinkConfigs(List<DynamicLink> linkConfigs) {

    }

    /**
     * setLinkConfigs is an overridable call made while the subclass is still being built, so
     * overrides may only add to the list they are given and must not depend on their own fields.
     */
    public DynamicExmapping(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
        setLinkConfigs(linkConfigs);
    }

    /**
     * Model entities are matched by shownumber and all others by number; e.g. "bcm_model" gives
     * "shownumber" and "bcm_dimension" gives "number".
     */
    public String getNumberKey(String entityname) {
        if ("epm_model".equals(entityname) || "bcm_model".equals(entityname)) {
            return "shownumber";
        }
        return "number";
    }


    @Override
    public Object loadData() {
        // The returned map holds "data" and "link" as parallel sequences: link.get(i) describes
        // data[i], and deSerialize relies on this pairing.
        DynamicObject[] data = (DynamicObject[]) super.loadData();
        List<DynamicLink[]> linkdatas = new ArrayList<>(data.length);

        List<DynamicLink> configs = getLinkConfigs();
        for (DynamicObject dynamic : data) {
            linkdatas.add(getDynamicLinkdata(configs, dynamic));
        }
        Map<String, Object> map = new HashMap<>();
        map.put("data", data);
        map.put("link", linkdatas);
        return map;
    }

    /**
     * Returns an array the same size as configs, with slot i built from configs.get(i); slots
     * whose key cannot be turned into a number stay null.
     */
    private DynamicLink[] getDynamicLinkdata(List<DynamicLink> configs, DynamicObject dynamic) {
        DynamicLink[] linkdata = new DynamicLink[configs.size()];
        for (int i = 0; i < configs.size(); i++) {
            DynamicLink link = configs.get(i);
            DynamicLink newLink = new DynamicLink(link.getLinkfield(), link.getEntityname());
            newLink.setByImportKey(link.getByImportKey());
            // "#" marks an entry collection. Each row gets its own array built from the entry
            // configs, and these arrays are added to entrydata in row order.
            if ("#".equals(link.getEntityname())) {
                List<DynamicLink> _configs = link.getEntryconfigs();
                DynamicObjectCollection collection = dynamic.getDynamicObjectCollection(link.getLinkfield());

                for (DynamicObject _dynamic : collection) {
                    DynamicLink[] _linkdata = getDynamicLinkdata(_configs, _dynamic);
                    newLink.getEntrydata().add(_linkdata);
                }
            } else {
                long pkvalue = dynamic.getLong(link.getLinkfield());
                String entityname = link.getEntityname();
                //处理以字段储存数据 $标志
                if (entityname.startsWith("$")) {
                    // e.g. "$membermodel" reads the entity name from this record's membermodel
                    // field, so each row can point into a different entity.
                    entityname = dynamic.getString(entityname.substring(1));
                }
                boolean find = setNumberByPkvalue(newLink, pkvalue, entityname);
                // Leaves slot i null instead of storing a link without a number; import skips null
                // slots.
                if (!find) {
                    continue;
                }
            }
            linkdata[i] = newLink;
        }
        return linkdata;
    }

    protected boolean setNumberByPkvalue(DynamicLink newLink, long pkvalue, String entityname) {
        if (StringUtils.isEmpty(entityname)) {
            return false;
        }
        // Reads only the number field, through the cache; if nothing comes back, the caller treats
        // the key as not found.
        DynamicObject fromCache = BusinessDataServiceHelper.loadSingleFromCache(pkvalue, entityname, getNumberKey(entityname));
        if (fromCache != null) {
            newLink.setNumber(fromCache.getString(getNumberKey(entityname)));
            return true;
        }
        return false;
    }

    //同步导入的情况获得主数据变化，本地主数据需要重新匹配此变化
    @Override
    public DynamicObject[] deSerialize(String dynbase64) {

        // Expects the map written by loadData, with data[i] paired to linkdatas.get(i).
        HashMap<String, Object> map = (HashMap<String, Object>) IDataExImport.deSerializeFromBase64(dynbase64);

        DynamicObject[] data = (DynamicObject[]) map.get("data");
        List<DynamicLink[]> linkdatas = FAFUtils.cast(map.get("link"));
        //连接主数据编码
        for (int i = 0; i < data.length; i++) {
            DynamicObject dynamic = data[i];
            DynamicLink[] linkdata = linkdatas.get(i);
            //维度系数据更新
            linkDynamicObject(dynamic, linkdata);
        }
        return data;
    }

    private void linkDynamicObject(DynamicObject dynamic, DynamicLink[] linkdata) {

        // Links are handled in config order, so a header field such as a model already holds its
        // local id before later links filter on it.
        for (DynamicLink link : linkdata) {
            // 导出时未找到的外键没有关联数据
            if (link == null) {
                continue;
            }
            String entityname = link.getEntityname();
            if ("#".equals(entityname)) {
                DynamicObjectCollection collection = dynamic.getDynamicObjectCollection(link.getLinkfield());
                List<DynamicLink[]> entrydata = link.getEntrydata();

                // Row i of the imported collection is paired with entrydata.get(i), so rows must
                // arrive in the same count and order as they were exported.
                for (int i = 0; i < collection.size(); i++) {
                    DynamicObject _dynamic = collection.get(i);
                    linkDynamicObject(_dynamic, entrydata.get(i));
                }
            } else if (StringUtils.isNotEmpty(link.getByImportKey())) {
                // Resolves against records another importer has already stored: it takes the
                // dynaMaps entry for byImportKey, then the record keyed by this link's number, and
                // writes that record's primary key. The entry must be present.
                DynamicObject dyna = dynaMaps.get(link.getByImportKey()).get(link.getNumber());
                dynamic.set(link.getLinkfield(), dyna.getPkValue());
            } else {
                linkdata(dynamic, link);
            }
        }
    }

    private void linkdata(DynamicObject dynamic, DynamicLink link) {
        String entityname = link.getEntityname();
        //处理以字段储存数据 $标志
        if (entityname.startsWith("$")) {
            // Writes the concrete entity name back into the link, so the query and the error
            // messages use it.
            link.setEntityname(dynamic.getString(entityname.substring(1)));
        }

        // A limit of 2 is enough to tell apart no match, exactly one match and several matches.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(link.getEntityname(), linkQFilter(dynamic, link).toArray(), null, 2);
        if (ids.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：基础资料（编号：%2$s；名称：%3$s）不存在，请检查系统配置。", "DynamicExmapping_0", "fi-psa-business", new Object[0]), getTip(), link.getNumber(), getEntityCaption(link.getEntityname())));
        }

        if (ids.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：基础资料（编号：%2$s；名称：%3$s）存在多个，请检查系统配置。", "DynamicExmapping_1", "fi-psa-business", new Object[0]), getTip(), link.getNumber(), link.getEntityname()));
        }
        // Exactly one local record matched, so the field now holds its primary key.
        dynamic.set(link.getLinkfield(), ids.get(0));
    }

    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink linkCompare) {
        // The default match uses only the number (shownumber for models); subclasses narrow it by
        // model.
        return new QFilter(getNumberKey(linkCompare.getEntityname()), "=", linkCompare.getNumber());
    }

    //middle对应的新数据
    @Override
    protected void putDynamic(DynamicObject importDyn, DynamicObject newDyn) {
        // Does nothing if either record is null; otherwise maps the incoming primary key to its
        // replacement in this importer's own dynaMaps entry.
        if (importDyn != null && newDyn != null) {
            dynaMaps.get(getKey()).put(importDyn.getPkValue(), newDyn);
        }
    }

    //因过滤需求不同重写
    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        // Passes the record through without filtering.
        return importDyn;
    }

    //因过滤需求不同重写
    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        // Always keeps the new record.
        return newDynamic;
    }
}
