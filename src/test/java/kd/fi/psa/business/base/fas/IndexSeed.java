/*
 * Static helpers that save the index tests' seed records through the ORM. save sets alternating
 * field names and values on a new record and saves it; dimension, month, index and composite build
 * on it. model links a system, three dimensions and two measures into an analysis model, creates
 * its table and saves one row per given array, returning the key ids that index and composite read
 * from the map.
 */
package kd.fi.psa.business.base.fas;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

/**
 * Seed records of the index tests, saved through the ORM.
 */
public class IndexSeed {

    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        // fieldValues alternate name and value; an odd count fails at fieldValues[i + 1], and a
        // name that is not a String fails the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return dy;
    }

    /** A dimension of the given type whose members are records of the source entity. */
    public static DynamicObject dimension(String number, String type, String source, Object... fieldValues) {
        // A non-null source gets a bos_entityobject record with that id and number first; a null
        // source, as for the model's text dimension, skips this.
        if (source != null) {
            DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
            entity.set("id", source);
            entity.set("number", source);
            SaveServiceHelper.save(new DynamicObject[]{entity});
        }
        DynamicObject dy = save("psa_dimension", "number", number, "name", number, "dimensiontype", type, "dimensionsource", source);
        // Extra fields such as "system" are set after the first save and saved again.
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        // The dimension is loaded again from storage before it is returned.
        return BusinessDataServiceHelper.loadSingle(dy.getPkValue(), "psa_dimension");
    }

    /** A month of the analysis periods. */
    public static long month(int year, int month) {
        // For year 2091 and month 2 the number is "FY2091.M02", yquarter is 2091 * 10 + (2 + 2) /
        // 3 = 20911 and ymonth is 209102; month 12 gives (12 + 2) / 3 = 4 as the quarter.
        return (Long) save("psa_analysisperiod", "number", String.format("FY%04d.M%02d", year, month), "year", year,
                "yquarter", year * 10 + (month + 2) / 3, "ymonth", year * 100 + month, "level", 4, "month", month,
                "isadjust", false).getPkValue();
    }

    /**
     * An analysis model "M" + suffix with an org dimension on bos_org, a period dimension on the
     * analysis periods, a text dimension and two measures, its table created, and one row per
     * {org, period, amount[, item, budget]}. Dimension numbers are "org", "period" and "item" +
     * suffix, the measures "amount" and "budget" + suffix.
     */
    public static Map<String, Object> model(String suffix, Object[][] rows) {
        Map<String, Object> seed = new LinkedHashMap<>();
        // The system number and name are "S" plus the suffix, so each suffix gives its own system.
        DynamicObject system = save("psa_anasystemsetting", "number", "S" + suffix, "name", "S" + suffix, "enable", "1");
        DynamicObject org = dimension("org" + suffix, "1", "bos_org", "system", system.getPkValue());
        DynamicObject period = dimension("period" + suffix, "5", "psa_analysisperiod", "system", system.getPkValue());
        DynamicObject item = dimension("item" + suffix, "4", null, "system", system.getPkValue());
        // The measures are saved without a system.
        DynamicObject amount = save("psa_measure", "number", "amount" + suffix, "name", "amount", "measuretype", "1");
        DynamicObject budget = save("psa_measure", "number", "budget" + suffix, "name", "budget", "measuretype", "1");
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        model.set("number", "M" + suffix);
        model.set("name", "M" + suffix);
        model.set("analysis_system", system.getPkValue());
        model.set("databasetype", "0");
        model.set("version", "1");
        model.set("enable", "1");
        DynamicObjectCollection dims = model.getDynamicObjectCollection("dimension_entry");
        dims.addNew().set("dimension", org.getPkValue());
        // The org dimension gets necessity_dim "0", the period "1", and the item none.
        dims.get(0).set("necessity_dim", "0");
        dims.addNew().set("dimension", period.getPkValue());
        dims.get(1).set("necessity_dim", "1");
        dims.addNew().set("dimension", item.getPkValue());
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", amount.getPkValue());
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", budget.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{model});
        ModelBusinessDynamic table = ModelBusinessDynamic.create(model.getPkValue());
        // Only the suffix is given; createTable derives the table number from it, and the model
        // record is saved again so it keeps those settings.
        table.setTableNumber(suffix);
        table.setTableName("M" + suffix);
        table.createTable();
        SaveServiceHelper.save(new DynamicObject[]{table.getDynamic()});
        for (Object[] row : rows) {
            // Each row becomes a record of the model's table entity, with fields named after the
            // dimension and measure numbers. Amounts go through toString into BigDecimal, so
            // integers work; {o1, jan97, 7} leaves item and budget null, and a row shorter than
            // three values fails.
            save(table.getTableNumber(), "org" + suffix, row[0], "period" + suffix, row[1], "amount" + suffix, new BigDecimal(row[2].toString()),
                    "item" + suffix, row.length > 3 ? row[3] : null, "budget" + suffix, row.length > 4 ? new BigDecimal(row[4].toString()) : null);
        }
        // The LinkedHashMap keeps the keys in insertion order; index reads "system", "model" and
        // "amount" from it.
        seed.put("system", system.getPkValue());
        seed.put("org", org.getPkValue());
        seed.put("period", period.getPkValue());
        seed.put("item", item.getPkValue());
        seed.put("amount", amount.getPkValue());
        seed.put("budget", budget.getPkValue());
        seed.put("model", model.getPkValue());
        return seed;
    }

    /** An elementary index aggregating the model's measure. */
    public static long index(Map<String, Object> seed, String number, String aggregate, Object... fieldValues) {
        // Category "1" with an aggregate over the amount measure; fieldValues can override any
        // field, as the budget index does with aggmeasure.
        DynamicObject index = save("psa_fasindex", "number", number, "name", number, "system", seed.get("system"),
                "category", "1", "enable", "1", "model", seed.get("model"), "aggregate", aggregate, "aggmeasure", seed.get("amount"));
        for (int i = 0; i < fieldValues.length; i += 2) {
            index.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{index});
        return (Long) index.getPkValue();
    }

    /** A composite index of the formula over the given indexes. */
    public static long composite(Map<String, Object> seed, String number, String formula, Object... args) {
        // Category "2"; the formula names indexes by number, and each argument id is stored as one
        // indexformulaargs row.
        DynamicObject index = BusinessDataServiceHelper.newDynamicObject("psa_fasindex");
        index.set("number", number);
        index.set("name", number);
        index.set("system", seed.get("system"));
        index.set("category", "2");
        index.set("enable", "1");
        index.set("indexformula", formula);
        for (Object arg : args) {
            index.getDynamicObjectCollection("indexformulaargs").addNew().set("fbasedataid", arg);
        }
        SaveServiceHelper.save(new DynamicObject[]{index});
        return (Long) index.getPkValue();
    }
}
