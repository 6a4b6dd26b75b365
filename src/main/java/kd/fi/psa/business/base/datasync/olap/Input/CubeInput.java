/*
 * Supplies cube rows to an algo data set as a custom input. createIterator opens an OLAP
 * connection, runs a query for the selected dimensions plus the FMONEY measure with per-dimension
 * filters, and returns the wrapping reader. That reader is kept so close can release both the
 * reader and the connection. getRowMeta returns the row layout supplied by the caller, which must
 * match the column order of the query.
 */
package kd.fi.psa.business.base.datasync.olap.Input;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.fi.psa.business.base.datasync.olap.dao.ConnectionManager;
import kd.fi.psa.business.base.datasync.olap.dao.OlapDataReader;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

/**
 * @Description 拉取数据source类
 */
public class CubeInput implements CustomizedInput {
    private RowMeta cubeRowMeta;
    private OlapDataReader reader;
    private String cubeCatelog;
    private OlapFromServiceEnum dataSourceTypeEnum;
    private String[] selectDims;

    private Map<String, Set<String>> dimFilters;


    /**
     * Stores a ready reader only. cubeCatelog, dataSourceTypeEnum, selectDims and dimFilters stay
     * null.
     */
    public CubeInput(RowMeta cubeRowMeta, OlapDataReader reader) {
        this.cubeRowMeta = cubeRowMeta;
        this.reader = reader;
    }


    public CubeInput(RowMeta cubeRowMeta, String cubeCatelog,
                     OlapFromServiceEnum dataSourceTypeEnum, String[] selectDims, Map<String, Set<String>> dimFilters) {
        this.cubeRowMeta = cubeRowMeta;
        this.cubeCatelog = cubeCatelog;
        this.dataSourceTypeEnum = dataSourceTypeEnum;
        this.selectDims = selectDims;
        this.dimFilters = dimFilters;
    }

    /**
     * Replaces any stored reader with a new one built with the two-argument constructor, so a
     * non-numeric first column is turned into zero.
     */
    @Override
    public Iterator<Object[]> createIterator() {
        OlapConnection conn = ConnectionManager.getInstance().openConnection(cubeCatelog, dataSourceTypeEnum);
        boolean opened = false;
        try {
            reader = new OlapDataReader(conn,
                    new OlapCommand(conn, buildSelectCommandInfo()).executeReader(StringMetadataBuilder.INSTANCE));
            opened = true;
        } finally {
            if (!opened) {
                conn.close();
            }
        }
        return reader;
    }

    /**
     * Calls reader.close directly, so a reader must exist, either from createIterator or from the
     * first constructor.
     */
    @Override
    public void close() {
        reader.close();
    }

    @Override
    public RowMeta getRowMeta() {
        return cubeRowMeta;
    }

    /**
     * Adds one filter per map entry with that entry's allowed values, for example {Entity:{A,B}}
     * gives addFilter("Entity", [A,B]). dimFilters must be non-null, and an empty set passes an
     * empty value array.
     */
    private SelectCommandInfo buildSelectCommandInfo() {

        SelectCommandInfo queryInfo = new SelectCommandInfo();

        queryInfo.addDims(selectDims);
        queryInfo.addMeasures(new String[]{"FMONEY"});
        for (Map.Entry<String, Set<String>> entry : dimFilters.entrySet()) {
            queryInfo.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
        return queryInfo;
    }
}
