/*
 * Creates the physical tables of an analysis model, inserts one detail row and one summary row
 * through generated SQL, and then drops the tables again. The model gets only a suffix as its
 * table number and derives from it a main table and a companion table ending in "_d", each with
 * one column per model field plus fixed bookkeeping columns. Inserts go through XSQLBuilder, whose
 * SQL takes the row's values followed by the builder's own parameters. Later steps check that a
 * second model cannot claim a taken table number, and that deleteTable removes both tables and
 * clears the stored table number.
 */
package kd.fi.psa.business.base.designer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.dataquery.ModelTableHelper;
import kd.fi.psa.business.base.designer.ModelSeed;

class ModelBusinessDynamicTest {

    @Test
    void createsFillsAndDropsTheModelTables() {
        DynamicObject record = ModelSeed.model("s1");
        // Here create is given the record's primary key, while the second model at the end of the
        // test is created from the record itself.
        ModelBusinessDynamic model = ModelBusinessDynamic.create(record.getPkValue());
        // Only the suffix is passed; the assertion below shows that the stored number becomes
        // "psa_dyn" plus the suffix, and the physical tables are named "t_" plus that number, with
        // a "_d" twin.
        model.setTableNumber("s1");
        model.setTableName("Sales");
        model.createTable();
        // The record that createTable filled is saved, so the stored psa_analysismodel row carries
        // the table settings that are checked again after deleteTable.
        SaveServiceHelper.save(new DynamicObject[]{model.getDynamic()});

        assertEquals("psa_dyns1", model.getTableNumber());
        // Each model field gets a column named "f" plus the field plus the suffix (orgs1, amounts1
        // and so on), next to fixed columns such as fdimhash and fcollectstatus.
        assertTrue(Database.query("select * from t_psa_dyns1 where 1 = 0").columns.containsAll(Arrays.asList("forgs1",
                "fperiods1", "fremarks1", "famounts1", "fratios1", "fdimhash", "fcollectstatus", "fimportbatch", "f_markpass")));
        // The detail table repeats only some field columns and adds its own tracking columns
        // (summary id, source form, creation stamp).
        assertTrue(Database.query("select * from t_psa_dyns1_d where 1 = 0").columns.containsAll(Arrays.asList("forgs1",
                "famounts1", "fsummaryid", "fsourceformid", "fcreatestamp")));

        // The RowMeta lists the inserted fields without the "f" prefix, with id first; its order
        // fixes the order of the values bound below.
        RowMeta rowMeta = new RowMeta(new String[]{"id", "orgs1", "remarks1", "amounts1"},
                new DataType[]{DataType.LongType, DataType.LongType, DataType.StringType, DataType.BigDecimalType});
        XSQLBuilder detail = model.buildXSQLBuilderInsertDetail(rowMeta, "gl_balance");
        // The detail builder is given "gl_balance" as its source form, which is read back below as
        // sourceformid.
        DB.update(DBRoute.of("fi"), detail.toSQL(), params(new Object[]{11L, 7L, "north", new BigDecimal("2.5")}, detail));
        XSQLBuilder sum = model.buildXSQLBuilderInsertSum(rowMeta);
        // The summary row uses a different id (12) from the detail row (11).
        DB.update(DBRoute.of("fi"), sum.toSQL(), params(new Object[]{12L, 7L, "north", new BigDecimal("2.5")}, sum));

        DynamicObject detailRow = QueryServiceHelper.queryOne(model.getTableNumber_d(), "id,orgs1,remarks1,amounts1,collectstatus,sourceformid", null);
        assertEquals(7L, detailRow.getLong("orgs1"));
        assertEquals(0, new BigDecimal("2.5").compareTo(detailRow.getBigDecimal("amounts1")));
        // The detail row is stored with collectstatus 0, while the summary row checked next has 1.
        assertEquals(0L, detailRow.getLong("collectstatus"));
        assertEquals("gl_balance", detailRow.getString("sourceformid"));
        assertEquals(1L, QueryServiceHelper.queryOne(model.getTableNumber(), "collectstatus", null).getLong("collectstatus"));
        assertTrue(model.exsitData());

        ModelBusinessDynamic other = ModelBusinessDynamic.create(ModelSeed.model("s1b"));
        other.setTableNumber("s1");
        other.setTableName("Sales again");
        // The second model asks for the same suffix, so createTable refuses it with KDBizException
        // because the first model already holds the tables.
        assertThrows(KDBizException.class, other::createTable);

        // deleteTable drops both tables, resets tablenumber to "" and leaves the model outside
        // tableCreatedQFilter, as the asserts below check.
        model.deleteTable();
        assertFalse(Database.tableExists("t_psa_dyns1"));
        assertFalse(Database.tableExists("t_psa_dyns1_d"));
        assertFalse(model.exsitTable());
        assertEquals("", QueryServiceHelper.queryOne("psa_analysismodel", "tablenumber",
                new QFilter("id", "=", record.getPkValue()).toArray()).getString("tablenumber"));
        assertFalse(QueryServiceHelper.exists("psa_analysismodel", new QFilter[]{new QFilter("id", "=", record.getPkValue()),
                ModelTableHelper.tableCreatedQFilter()}));
    }

    /**
     * Joins the row's values and the builder's parameters into one array, in that order, which is
     * the order the SQL text from toSQL is run with.
     */
    private static Object[] params(Object[] row, XSQLBuilder builder) {
        List<Object> params = new ArrayList<>(Arrays.asList(row));
        params.addAll(Arrays.asList(builder.getParams()));
        return params.toArray();
    }
}
