/*
 * Seeds an analysis system with dimensions, measures, a mapping, a model, a schema and a BCM
 * dimension mapping, and exports it with AnalysisSystemExportBuilder to text that has one "key:"
 * line per record kind, separated by CRLF. dropSystem then deletes the system's own records but
 * keeps the data source, the entity object and the BCM records, which stand for what the target
 * database already holds. upload puts the text into the temporary file cache, and
 * AnalysisSystemImportParser.create imports it from the returned URL. The checks cover new ids,
 * re-linked references, reset model table state, and the refusal of an unknown data source number
 * or of a foreign serialized class.
 */
package kd.fi.psa.business.base.export;

import static kd.fi.psa.business.base.fas.IndexSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.dataquery.ModelTableHelper;
import kd.fi.psa.business.base.export.sys.AnalysisSystemExportBuilder;
import kd.fi.psa.business.base.export.sys.AnalysisSystemImportParser;

/**
 * An analysis system exported to a .dts file and imported into a database that
 * holds its data source but none of its records.
 */
class AnalysisSystemExImportTest {

    /** A system with two dimensions, two measures, a mapping, a model, a schema and a BCM dimension mapping; returns its id. */
    static long seedSystem(String p, String dsType, String entityNumber) {
        // The data sources name "gl_balance" in entity_number, so a bos_entityobject record with
        // that id and number is saved first.
        DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
        entity.set("id", "gl_balance");
        entity.set("number", "gl_balance");
        SaveServiceHelper.save(new DynamicObject[]{entity});
        // The prefix p keeps the numbers of each test apart; the data source is not one of the
        // system's records, so it survives dropSystem.
        DynamicObject ds = save("psa_datasourceconfig", "number", p + "DS", "name", "GL", "datasource_type", dsType, "entity_number", entityNumber);
        DynamicObject sys = save("psa_anasystemsetting", "number", p + "S", "name", "Cost");
        DynamicObject org = save("psa_dimension", "number", p + "org", "name", "Org", "system", sys.getPkValue(), "dimensiontype", "1");
        DynamicObject acct = save("psa_dimension", "number", p + "acct", "name", "Account", "system", sys.getPkValue(), "dimensiontype", "4");
        DynamicObject amount = save("psa_measure", "number", p + "amount", "name", "Amount", "system", sys.getPkValue(), "measuretype", "1");
        save("psa_measure", "number", p + "qty", "name", "Qty", "system", sys.getPkValue(), "measuretype", "0");
        // The "open" measure points at the amount measure, a reference the import has to re-link
        // to amount's new id.
        save("psa_measure", "number", p + "open", "name", "Open", "system", sys.getPkValue(), "measuretype", "2", "measure", amount.getPkValue());
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("psa_mappingrelationship");
        mapping.set("number", p + "MAP");
        mapping.set("anasystem", sys.getPkValue());
        mapping.set("targetdim", acct.getPkValue());
        mapping.getDynamicObjectCollection("sourcedim").addNew().set("fbasedataid", org.getPkValue());
        // This entry row is not expected back: after import the mapping's entryentity is empty.
        mapping.getDynamicObjectCollection("entryentity").addNew().set("sourcevalue", "a");
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        model.set("number", p + "MD");
        model.set("analysis_system", sys.getPkValue());
        // After import the model is expected with an empty tablenumber and version "1", whatever
        // is set here.
        model.set("tablenumber", "dyn" + p);
        model.set("version", "3");
        model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension", org.getPkValue());
        model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension", acct.getPkValue());
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", amount.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{model});
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("psa_syncdataschema");
        schema.set("number", p + "SC");
        // On the schema, "model" holds the system's id, and the analysis model goes into
        // "analysismodel".
        schema.set("model", sys.getPkValue());
        schema.set("analysismodel", model.getPkValue());
        schema.set("datasource", ds.getPkValue());
        DynamicObject row = schema.getDynamicObjectCollection("dimensionmapentry").addNew();
        row.set("dimension", org.getPkValue());
        row.set("mappingrelationship", mapping.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{schema});
        // The BCM model and dimension are outside the system, so they survive dropSystem, and
        // after import the mapping must point at these same records.
        DynamicObject bcmModel = save("bcm_model", "number", p + "BM", "shownumber", p + "BM", "name", "BCM");
        DynamicObject bcmDim = save("bcm_dimension", "number", "Entity", "name", "Entity", "model", bcmModel.getPkValue());
        save("psa_cmdimmapping", "analysis_system", sys.getPkValue(), "dimension", org.getPkValue(),
                "cmmodel", bcmModel.getPkValue(), "cmdimension", bcmDim.getPkValue());
        return (Long) sys.getPkValue();
    }

    static String upload(String text) {
        // The text is stored as UTF-8 bytes under the name "sys.dts"; the returned URL is what the
        // parser reads.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("sys.dts", text.getBytes(StandardCharsets.UTF_8), 60);
    }

    /** Removes the exported system's own records, as in an environment that never held them. */
    static void dropSystem(long sysId) {
        // Each pair is an entity and the field that holds the system id; the system record itself
        // is deleted last, by its own id, after all the records that refer to it.
        for (String[] entityField : new String[][]{{"psa_dimension", "system"}, {"psa_measure", "system"},
                {"psa_mappingrelationship", "anasystem"}, {"psa_analysismodel", "analysis_system"},
                {"psa_syncdataschema", "model"}, {"psa_cmdimmapping", "analysis_system"}, {"psa_anasystemsetting", "id"}}) {
            DeleteServiceHelper.delete(entityField[0], new QFilter(entityField[1], "=", sysId).toArray());
        }
    }

    static DynamicObject one(String entity, String field, Object value) {
        // Loads every record whose field equals the value and fails unless exactly one matches,
        // with a message naming the entity and the value.
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, null, new QFilter(field, "=", value).toArray());
        assertEquals(1, found.length, entity + " " + value);
        return found[0];
    }

    @Test
    void exportsSystemAndImportsItUnderNewIds() {
        long sysId = seedSystem("X1", "GLBALANCE", "gl_balance");
        AnalysisSystemExportBuilder builder = new AnalysisSystemExportBuilder(sysId);
        String text = builder.build();
        // The file name is built from the system's number and name: "X1S" and "Cost" give
        // "export_sys-X1S-Cost.dts".
        assertEquals("export_sys-X1S-Cost.dts", builder.getExportFileName());
        String[] lines = text.split("\r\n");
        String[] keys = {"datasource:", "system:", "dimension:", "measure:", "mappingrelationship:", "model:", "schema:",
                "psa_cmdimmapping:", "psa_cmmeasuremapping:", "psa_epmdimmapping:", "psa_epmmeasuremapping:"};
        // All eleven kinds get a line in this fixed order, including the EPM mapping kinds for
        // which nothing was seeded.
        assertEquals(keys.length, lines.length);
        for (int i = 0; i < keys.length; i++) {
            assertTrue(lines[i].startsWith(keys[i]), lines[i]);
        }
        // The ids of the data source and the BCM model are read before the drop, to check that the
        // import links to these existing records and does not create new ones.
        long dsId = one("psa_datasourceconfig", "number", "X1DS").getLong("id");
        long bcmModelId = one("bcm_model", "number", "X1BM").getLong("id");

        dropSystem(sysId);
        // create imports the file straight away; its pkvalue holds the id of the newly saved
        // system.
        AnalysisSystemImportParser parser = AnalysisSystemImportParser.create(upload(text));

        DynamicObject sys = one("psa_anasystemsetting", "number", "X1S");
        assertEquals(parser.pkvalue, sys.getPkValue());
        // The system is saved again under a new id and not under the exported one.
        assertNotEquals(sysId, sys.getLong("id"));
        DynamicObject org = one("psa_dimension", "number", "X1org");
        DynamicObject acct = one("psa_dimension", "number", "X1acct");
        // Reference fields are read back as "<field>_id" and must hold the new ids.
        assertEquals(sys.getPkValue(), org.get("system_id"));
        assertEquals(sys.getPkValue(), one("psa_measure", "number", "X1qty").get("system_id"));
        assertEquals(one("psa_measure", "number", "X1amount").getPkValue(), one("psa_measure", "number", "X1open").get("measure_id"));
        DynamicObject mapping = one("psa_mappingrelationship", "number", "X1MAP");
        assertEquals(acct.getPkValue(), mapping.get("targetdim_id"));
        assertEquals(org.getPkValue(), mapping.getDynamicObjectCollection("sourcedim").get(0).get("fbasedataid_id"));
        assertTrue(mapping.getDynamicObjectCollection("entryentity").isEmpty());
        DynamicObject model = one("psa_analysismodel", "number", "X1MD");
        assertEquals(sys.getPkValue(), model.get("analysis_system_id"));
        assertEquals(acct.getPkValue(), model.getDynamicObjectCollection("dimension_entry").get(1).get("dimension_id"));
        assertEquals("X1amount", model.getDynamicObjectCollection("measure_entry").get(0).getString("measure.number"));
        // Model tables are not recreated: tablenumber is empty and no model of the new system
        // matches tableCreatedQFilter.
        assertEquals("", model.getString("tablenumber"));
        assertEquals(0, BusinessDataServiceHelper.load("psa_analysismodel", "id",
                new QFilter[]{new QFilter("analysis_system", "=", sys.getPkValue()), ModelTableHelper.tableCreatedQFilter()}).length);
        assertEquals("1", model.getString("version"));
        DynamicObject schema = one("psa_syncdataschema", "number", "X1SC");
        assertEquals(sys.getPkValue(), schema.get("model_id"));
        assertEquals(model.getPkValue(), schema.get("analysismodel_id"));
        // The schema's data source is the existing record whose id was read before the drop.
        assertEquals(dsId, schema.getLong("datasource_id"));
        assertEquals(mapping.getPkValue(), schema.getDynamicObjectCollection("dimensionmapentry").get(0).get("mappingrelationship_id"));
        DynamicObject cmMapping = one("psa_cmdimmapping", "analysis_system", sys.getPkValue());
        assertEquals(org.getPkValue(), cmMapping.get("dimension_id"));
        assertEquals(bcmModelId, cmMapping.getLong("cmmodel_id"));
        assertEquals("Entity", cmMapping.getString("cmdimension.number"));
    }

    @Test
    void refusesFileWhoseDataSourceIsUnknown() {
        long sysId = seedSystem("X2", "GLBALANCE", "gl_balance");
        String text = new AnalysisSystemExportBuilder(sysId).build();
        dropSystem(sysId);
        DynamicObject ds = one("psa_datasourceconfig", "number", "X2DS");
        // Renaming the data source's number means the "X2DS" named in the file is not found in
        // this database.
        ds.set("number", "X2DS-renamed");
        SaveServiceHelper.save(new DynamicObject[]{ds});

        KDBizException ex = assertThrows(KDBizException.class, () -> AnalysisSystemImportParser.create(upload(text)));
        // The message names the missing number, and the import saves no system record, as the next
        // line checks.
        assertEquals("当前系统中找不到该数据源（编号： X2DS ），请检查数据源配置。", ex.getMessage());
        assertEquals(0, BusinessDataServiceHelper.load("psa_anasystemsetting", null, new QFilter("number", "=", "X2S").toArray()).length);
    }

    @Test
    void importsSchemaOfDataSourceWithoutEntity() {
        // A BCM data source with no entity number; its schema still links to the existing X3DS
        // data source.
        long sysId = seedSystem("X3", "BCM", null);
        String text = new AnalysisSystemExportBuilder(sysId).build();
        dropSystem(sysId);
        AnalysisSystemImportParser.create(upload(text));
        assertEquals("X3DS", one("psa_syncdataschema", "number", "X3SC").getString("datasource.number"));
    }

    /** A class that no export holds; reading it marks it. */
    static class Foreign implements Serializable {
        /**
         * Static flag that turns true only if deserialization reaches this class's readObject.
         */
        static boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    @Test
    void refusesFileHoldingClassNoExportHolds() {
        String message = "无法解析导入的文件，请检查文件内容是否被修改过。";
        Map<String, Object> datasource = new HashMap<>();
        datasource.put("X4DS", new Foreign());
        KDBizException ex = assertThrows(KDBizException.class,
                () -> AnalysisSystemImportParser.create(upload("datasource:" + SerializationUtils.serializeToBase64(datasource))));
        assertEquals(message, ex.getMessage());

        long sysId = seedSystem("X4", "GLBALANCE", "gl_balance");
        String[] lines = new AnalysisSystemExportBuilder(sysId).build().split("\r\n");
        dropSystem(sysId);
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("data", new DynamicObject[0]);
        mapping.put("link", Collections.singletonList(new Foreign()));
        // Index 7 is the psa_cmdimmapping line in the key order checked in the first test; the map
        // has an empty "data" array and a "link" list holding the Foreign instance.
        lines[7] = "psa_cmdimmapping:" + SerializationUtils.serializeToBase64(mapping);
        ex = assertThrows(KDBizException.class, () -> AnalysisSystemImportParser.create(upload(String.join("\r\n", lines))));
        assertEquals(message, ex.getMessage());
        // The flag is still false, so both files were refused before Foreign's readObject ran.
        assertFalse(Foreign.read);
    }
}
