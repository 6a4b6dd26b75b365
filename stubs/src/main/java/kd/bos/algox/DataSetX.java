// Stand-in for the host platform: a planned set of rows of an AlgoX job. Its RowMeta is known when
// it is planned; its rows are computed when the job commits. The operations plan new sets; the
// expression ones (filter, select) are evaluated by the DataSet engine. A function gets a copy of
// each row, so it may change the row it is given.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.input.CollectionInput;

public class DataSetX {
    private static final String ALGO_KEY = "kd.bos.algox";

    final JobSession session;
    private final RowMeta rowMeta;
    private final Plan plan;

    /** How the rows of a set are computed. */
    interface Plan {
        List<Object[]> rows();
    }

    DataSetX(JobSession session, RowMeta rowMeta, Plan plan) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.plan = plan;
    }

    static DataSetX fromInputs(JobSession session, Input[] inputs) {
        Input first = inputs[0];
        RowMeta meta;
        if (first instanceof CustomizedInput) {
            meta = ((CustomizedInput) first).getRowMeta();
        } else if (first instanceof CollectionInput) {
            meta = ((CollectionInput) first).getRowMeta();
        } else {
            try (DataSet dataSet = Algo.create(ALGO_KEY).createDataSet(first)) {
                meta = dataSet.getRowMeta();
            }
        }
        return new DataSetX(session, meta, () -> {
            try (DataSet dataSet = Algo.create(ALGO_KEY).createDataSet(inputs)) {
                return readAll(dataSet);
            }
        });
    }

    /** The rows, computed in the running commit. */
    List<Object[]> rows() {
        return session.rowsOf(this);
    }

    /** Computes the rows (a join or a co-group computes its own). */
    List<Object[]> compute() {
        return plan.rows();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    static List<Object[]> readAll(DataSet dataSet) {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(((AbstractRow) row).values());
        }
        return rows;
    }

    /** A set computed by a DataSet operation on this set's rows. */
    DataSetX throughAlgo(Function<DataSet, DataSet> operation) {
        RowMeta meta;
        try (DataSet empty = Algo.create(ALGO_KEY).createDataSet(new CollectionInput(rowMeta, Collections.emptyList()))) {
            meta = operation.apply(empty).getRowMeta();
        }
        return new DataSetX(session, meta, () -> {
            try (DataSet dataSet = Algo.create(ALGO_KEY).createDataSet(new CollectionInput(rowMeta, rows()))) {
                return readAll(operation.apply(dataSet));
            }
        });
    }

    public DataSetX filter(String expr) {
        return throughAlgo(dataSet -> dataSet.filter(expr));
    }

    public DataSetX filter(FilterFunction func) {
        if (func.getSourceRowMeta() == null) {
            func.setSourceRowMeta(rowMeta);
        }
        return new DataSetX(session, rowMeta, () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                if (func.test(new RowX(row.clone()))) {
                    result.add(row);
                }
            }
            return result;
        });
    }

    public DataSetX map(MapFunction func) {
        if (func.getSourceRowMeta() == null) {
            func.setSourceRowMeta(rowMeta);
        }
        return new DataSetX(session, func.getResultRowMeta(), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                result.add(func.map(new RowX(row.clone())).values().clone());
            }
            return result;
        });
    }

    public DataSetX flatMap(FlatMapFunction func) {
        return new DataSetX(session, func.getResultRowMeta(), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                func.flatMap(new RowX(row.clone()), rowX -> result.add(rowX.values().clone()));
            }
            return result;
        });
    }

    public DataSetX select(String... fields) {
        return throughAlgo(dataSet -> dataSet.select(fields));
    }

    public DataSetX removeFields(String... fields) {
        return throughAlgo(dataSet -> dataSet.removeFields(fields));
    }

    /** Adds the fields, each with its constant value converted to the field's type. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + fields.length);
        Object[] constants = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            all[rowMeta.getFieldCount() + i] = fields[i];
            constants[i] = DataType.convertValue(fields[i].getDataType(), values[i]);
        }
        int count = rowMeta.getFieldCount();
        return new DataSetX(session, new RowMeta(all), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                Object[] values2 = Arrays.copyOf(row, count + constants.length);
                System.arraycopy(constants, 0, values2, count, constants.length);
                result.add(values2);
            }
            return result;
        });
    }

    /** Keeps the first row of each combination of the fields' values. */
    public DataSetX distinct(String[] fields) {
        int[] indexes = Keys.indexes(rowMeta, fields);
        return new DataSetX(session, rowMeta, () -> {
            Set<List<Object>> seen = new HashSet<>();
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                if (seen.add(Keys.of(row, indexes))) {
                    result.add(row);
                }
            }
            return result;
        });
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, fields);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, JoinDataSetX.LEFT);
    }

    public JoinDataSetX fullJoin(DataSetX right) {
        return new JoinDataSetX(this, right, JoinDataSetX.FULL);
    }

    /** Groups this set and the other by the key pairs given with CoGroupDataSetX.on. */
    public CoGroupDataSetX coGroup(DataSetX other, CoGroupFunction func) {
        return new CoGroupDataSetX(this, other, func);
    }

    /** The job writes this set's rows to the output when it commits. */
    public void output(Output output) {
        session.addOutput(this, output);
    }
}
