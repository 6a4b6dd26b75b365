package kd.fi.psa.business.base.fas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seed records of the index tests, saved through the ORM.
 */
public class IndexSeed {

    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return dy;
    }

    /** A dimension of the given type whose members are records of the source entity. */
    public static DynamicObject dimension(String number, String type, String source, Object... fieldValues) {
        if (source != null) {
            DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
            entity.set("id", source);
            entity.set("number", source);
            SaveServiceHelper.save(new DynamicObject[]{entity});
        }
        DynamicObject dy = save("psa_dimension", "number", number, "name", number, "dimensiontype", type, "dimensionsource", source);
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return BusinessDataServiceHelper.loadSingle(dy.getPkValue(), "psa_dimension");
    }

    /** A month of the analysis periods. */
    public static long month(int year, int month) {
        return (Long) save("psa_analysisperiod", "number", String.format("FY%04d.M%02d", year, month), "year", year,
                "yquarter", year * 10 + (month + 2) / 3, "ymonth", year * 100 + month, "level", 4, "month", month,
                "isadjust", "0").getPkValue();
    }
}
