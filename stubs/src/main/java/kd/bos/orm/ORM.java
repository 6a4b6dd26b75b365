// Stand-in for the host platform: the ORM's query entry, giving DataSets over entity records.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        OrmStore.QueryResult result = OrmStore.query(entityName, selectFields, filters, orderBy, top);
        return Algo.create(algoKey).createDataSet(new CollectionInput(rowMeta(result), result.rows));
    }

    /** The row meta of the fields that a select string gives on an entity. */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        return rowMeta(OrmStore.query(entityName, selectFields, new QFilter[]{QFilter.of("1=0")}, null, -1));
    }

    private static RowMeta rowMeta(OrmStore.QueryResult result) {
        Field[] fields = new Field[result.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(result.names.get(i), dataType(result.types.get(i)));
        }
        return new RowMeta(fields);
    }

    static DataType dataType(Class<?> type) {
        if (type == Long.class) {
            return DataType.LongType;
        }
        if (type == Integer.class) {
            return DataType.IntegerType;
        }
        if (type == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (type == Boolean.class) {
            return DataType.BooleanType;
        }
        if (type == java.sql.Date.class) {
            return DataType.DateType;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }
}
