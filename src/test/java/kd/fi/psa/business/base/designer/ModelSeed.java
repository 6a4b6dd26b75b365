/*
 * Saves one analysis model, with the analysis system, three dimensions and two measures it refers
 * to, then reloads it so its reference fields come back loaded.
 */
package kd.fi.psa.business.base.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.fas.IndexSeed;

/**
 * An analysis model saved through the ORM: an org dimension on bos_org, a period dimension on bd_period, a
 * text dimension, a stored and a calculated measure. Numbers get the suffix, so that models of several tests
 * do not meet.
 */
public class ModelSeed {

    public static DynamicObject model(String suffix) {
        // Every number carries the suffix, for example "Ss5" and "orgs5".
        DynamicObject system = IndexSeed.save("psa_anasystemsetting", "number", "S" + suffix, "name", "S" + suffix, "enable", "1");
        DynamicObject org = IndexSeed.dimension("org" + suffix, "1", "bos_org");
        DynamicObject period = IndexSeed.dimension("period" + suffix, "1", "bd_period");
        DynamicObject remark = IndexSeed.dimension("remark" + suffix, "4", null);
        DynamicObject amount = IndexSeed.save("psa_measure", "number", "amount" + suffix, "name", "amount", "measuretype", "1");
        DynamicObject ratio = IndexSeed.save("psa_measure", "number", "ratio" + suffix, "name", "ratio", "measuretype", "2");
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        model.set("number", "M" + suffix);
        model.set("name", "Model " + suffix);
        model.set("analysis_system", system.getPkValue());
        model.set("databasetype", "0");
        model.set("version", "1");
        model.set("enable", "1");
        DynamicObjectCollection dims = model.getDynamicObjectCollection("dimension_entry");
        // Org is the first required dimension ("0"), period the second ("1"), and the text
        // dimension has no necessity.
        Object[][] rows = {{org, "0"}, {period, "1"}, {remark, null}};
        for (Object[] row : rows) {
            DynamicObject entry = dims.addNew();
            // Stores the primary key instead of the object, and the later reload turns it back
            // into a loaded reference.
            entry.set("dimension", ((DynamicObject) row[0]).getPkValue());
            entry.set("necessity_dim", row[1]);
        }
        for (DynamicObject measure : new DynamicObject[]{amount, ratio}) {
            model.getDynamicObjectCollection("measure_entry").addNew().set("measure", measure.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
        return BusinessDataServiceHelper.loadSingle(model.getPkValue(), "psa_analysismodel");
    }
}
