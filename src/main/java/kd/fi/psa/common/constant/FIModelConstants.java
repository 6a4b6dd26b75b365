/*
 * The columns the AI financial report reads: from an index model table the index number, name
 * and value; from the financial-statement analysis model the report item, the period and the
 * four amount measures cmdemo001_00006 to cmdemo001_00009 that the report items compare.
 */
package kd.fi.psa.common.constant;

public class FIModelConstants {
    public static final String QUERY_FIINDEXMODEL_COLUMNS_STRING = "index_pk.number,index_pk.name,index_value";

    public static final String QUERY_FIANALYSISMODEL_COLUMNS_STRING = "reportitem.number,reportitem.name,analysisperiod,"
            + "cmdemo001_00006,cmdemo001_00007,cmdemo001_00008,cmdemo001_00009";
}
