/*
 * Extracts an analysis model's detail rows from an OLAP cube. The select reads the amount of the
 * source dimensions the schema maps (filtered to the selected orgs' and periods' members) and is
 * split into one select per period; each part is one job that turns the cube rows into detail
 * rows through FAFOlapDataProcessFunction (members to ids, the amount into the measure its member
 * combination names, constants, mapping relationships) and inserts them into the detail table.
 * The members of the source dimensions must all have an id in their dimension's entity; a member
 * with none is refused by name before any job runs.
 */
package kd.fi.psa.business.base.datasync.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.algox.XDbCustomizedOutput;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.business.base.datasync.func.FAFOlapDataProcessFunction;
import kd.fi.psa.business.base.datasync.olap.Input.CubeInput;
import kd.fi.psa.business.base.datasync.olap.dao.ConnectionManager;
import kd.fi.psa.business.base.datasync.olap.dao.OlapDataReader;
import kd.fi.psa.common.base.dto.OlapDataExtractingDTO;
import kd.fi.psa.common.base.engine.task.impl.FAFDataSyncTaskBuilder;
import kd.fi.psa.common.base.enums.FAFOlapSelectTypeEnum;
import kd.fi.psa.common.base.olap.OlapMultipleSplitSQLBuilder;
import kd.fi.psa.common.base.olap.OlapSQLBuilder;

/**
 * Holds no state, so the single shared instance can serve any number of extractions at once.
 */
public class FAFOlapDataProcessTask {

    private static final FAFOlapDataProcessTask INSTANCE = new FAFOlapDataProcessTask();

    /**
     * Measure read from the cube; it is the first column of every cube row, so a select dimension
     * at position i is read from column i + 1.
     */
    private static final String AMOUNT = "FMONEY";

    public static FAFOlapDataProcessTask getInstance() {
        return INSTANCE;
    }

    private FAFOlapDataProcessTask() {
    }

    /**
     * Builds the select, checks that every member of the mapped source dimensions it reads has an
     * id, and splits it by period. The select dimensions are the mapped dimensions in their
     * mapping order, then the transform-type dimensions; the LinkedHashSet keeps one copy of a
     * dimension that is both.
     */
    public OlapMultipleSplitSQLBuilder validateDimMembersAndGetSQlBuilder(OlapDataExtractingDTO dto) {
        Set<String> dims = new LinkedHashSet<>(dto.getFieldMappings().keySet());
        List<String> transDims = dto.getSelectDimensionMap().get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode());
        if (transDims != null) {
            dims.addAll(transDims);
        }
        OlapSQLBuilder builder = new OlapSQLBuilder(dto.getCatalog(), dto.getService(), dims.toArray(new String[0]));
        for (Map.Entry<String, Set<String>> values : dto.getExtractingValues().entrySet()) {
            builder.addFilter(values.getKey(), values.getValue());
        }
        // The whole unsplit select is read once here, so every member of every period is checked
        // before anything is split.
        Map<String, Set<String>> members = queryMembers(dto, builder);
        // transIds puts a map for every key of members, so the lookup below never finds a
        // dimension missing. A dimension with no source entity gets an empty map, so each of its
        // members counts as missing.
        Map<String, Map<String, Long>> ids = transIds(dto, members);
        List<String> missing = new ArrayList<>();
        // Every missing member is gathered first so that one error lists them all. For example, if
        // the members of Entity are A and B and only A has an id, the message names "Entity:B".
        for (Map.Entry<String, Set<String>> dimMembers : members.entrySet()) {
            for (String member : dimMembers.getValue()) {
                if (!ids.get(dimMembers.getKey()).containsKey(member)) {
                    missing.add(dimMembers.getKey() + ":" + member);
                }
            }
        }
        if (!missing.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("以下维度成员在分析系统中没有对应的成员：%s",
                    "FAFOlapDataProcessTask_0", "fi-psa-business", new Object[0]), String.join("，", missing)));
        }
        return new OlapMultipleSplitSQLBuilder(builder, dto.getPeriodDim());
    }

    /**
     * source dimension -> member number -> id of the dimension's entity, for the members the
     * parts of the split select read.
     */
    public Map<String, Map<String, Long>> getEntityNumberTransIdMap(OlapDataExtractingDTO dto, OlapMultipleSplitSQLBuilder builder) {
        // The members of all the split parts are merged per dimension. One id map therefore serves
        // every job, whichever period it reads.
        Map<String, Set<String>> members = new HashMap<>();
        for (OlapSQLBuilder part : builder.getBuilders()) {
            queryMembers(dto, part).forEach((dim, values) -> members.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(values));
        }
        return transIds(dto, members);
    }

    public JobSession execute(OlapDataExtractingDTO dto, Long modelPk, OlapSQLBuilder sqlBuilder,
                              Map<String, Map<String, Long>> entityNumberTransIdMap) {
        // The input layout is the amount as a decimal at index 0, then each select dimension as a
        // string, in the column order queryMembers also assumes.
        String[] dims = sqlBuilder.getSelectDims();
        Field[] fields = new Field[dims.length + 1];
        fields[0] = new Field(AMOUNT, DataType.BigDecimalType);
        for (int i = 0; i < dims.length; i++) {
            fields[i + 1] = new Field(dims[i], DataType.StringType);
        }
        RowMeta rowMeta = new RowMeta(fields);
        RowMeta newRowMeta = buildDetailRowMeta(modelPk);
        DataSyncSchema<?> schema = BusinessDynamicObjectFactory.createDataSyncSchema(dto.getSchemaId());

        JobSession session = AlgoX.createSession("psa_FAFOlapDataProcessTask",
                ResManager.loadKDString("智能经营分析数据同步", "FAFOlapDataProcessTask_1", "fi-psa-business", new Object[0]));
        DataSetX dataSetX = session.fromInput(new CubeInput(rowMeta, sqlBuilder.getCatalog(), sqlBuilder.getService(), dims,
                sqlBuilder.getFilters()));
        // Rows are grouped on the first select dimension, so one reduce call sees all the rows
        // that share its member.
        DataSetX detail = dataSetX.groupBy(new String[]{dims[0]})
                .reduceGroup(new FAFOlapDataProcessFunction(newRowMeta, rowMeta, dto, entityNumberTransIdMap));
        // A single timestamp is taken, so every row of this job gets the same createtime, and
        // createstamp is that instant in milliseconds.
        Date date = new Date();
        DataSetX out = detail.addFields(
                new Field[]{new Field("createtime", DataType.TimestampType), new Field("createstamp", DataType.LongType)},
                new Object[]{date, date.getTime()});
        // Only the job is declared here; the caller runs the returned session, and the detail
        // insert happens when it does.
        out.output(new XDbCustomizedOutput(schema.buildXSQLBuilderInsertDetail(out.getRowMeta())));
        return session;
    }

    /**
     * id, then the model's dimensions and measures.
     */
    private static RowMeta buildDetailRowMeta(Long modelPk) {
        // The layout is id followed by the model's own fields. FAFOlapDataProcessFunction writes
        // into it by field name.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelPk, "psa_analysismodel");
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("id", DataType.LongType));
        fields.addAll(FAFDataSyncTaskBuilder.buildModelFields(model));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * The members of each source dimension that the select reads.
     */
    private static Map<String, Set<String>> queryMembers(OlapDataExtractingDTO dto, OlapSQLBuilder builder) {
        // Every mapped dimension gets a set even when no row reads it, so transIds and the check
        // see each mapped dimension. Select dimensions that are not mapped, such as the
        // transform-type ones, get no set and are skipped while reading.
        Map<String, Set<String>> members = new HashMap<>();
        for (String dim : dto.getFieldMappings().keySet()) {
            members.put(dim, new LinkedHashSet<>());
        }
        String[] dims = builder.getSelectDims();
        SelectCommandInfo info = new SelectCommandInfo();
        info.addDims(dims);
        info.addMeasures(AMOUNT);
        // The same filters the job uses are applied, so the members scanned here are those the job
        // will read.
        builder.getFilters().forEach((dim, values) -> info.addFilter(dim, values.toArray(new String[0])));
        // Try-with-resources closes the reader and then the connection, even when reading throws.
        try (OlapConnection connection = ConnectionManager.getInstance().openConnection(builder.getCatalog(), builder.getService());
             OlapDataReader reader = new OlapDataReader(connection,
                new OlapCommand(connection, info).executeReader(StringMetadataBuilder.INSTANCE))) {
            while (reader.hasNext()) {
                Object[] values = reader.next();
                for (int i = 0; i < dims.length; i++) {
                    Set<String> dimMembers = members.get(dims[i]);
                    if (dimMembers != null) {
                        // String.valueOf turns a null member into "null", which then goes through
                        // the id lookup like any other number.
                        dimMembers.add(String.valueOf(values[i + 1]));
                    }
                }
            }
        }
        return members;
    }

    /**
     * For each dimension, one query on its source entity maps each member number to its id.
     * Numbers the entity lacks are simply absent, and if two rows share a number, the later one
     * wins. An empty member set or an unmapped entity sends no query and leaves an empty map.
     */
    private static Map<String, Map<String, Long>> transIds(OlapDataExtractingDTO dto, Map<String, Set<String>> members) {
        Map<String, Map<String, Long>> ids = new HashMap<>();
        for (Map.Entry<String, Set<String>> dimMembers : members.entrySet()) {
            Map<String, Long> numberToId = new HashMap<>();
            String entity = dto.getSourceEntities().get(dimMembers.getKey());
            if (entity != null && !dimMembers.getValue().isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query(entity, "id, number",
                        new QFilter("number", "in", dimMembers.getValue()).toArray())) {
                    numberToId.put(row.getString("number"), row.getLong("id"));
                }
            }
            ids.put(dimMembers.getKey(), numberToId);
        }
        return ids;
    }
}
