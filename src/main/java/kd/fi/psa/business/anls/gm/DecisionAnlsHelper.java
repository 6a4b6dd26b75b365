/*
 * Helpers for decision analysis: turning the request's enddate into a query date, building an
 * in-memory DataSet from rows, and testing a DataSet for emptiness while closing it.
 */
package kd.fi.psa.business.anls.gm;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.ext.fi.util.DateUtils;

/**
 * 决策分析helper
 */
public class DecisionAnlsHelper {
    /**
     * 获取查询的时间
     */
    public static Date getQueryDate(Map<String, Object> paramMap) {
        // enddate may be absent, which gives the current date, a String in yyyy-MM-dd HH:mm:ss
        // form, or a Date; any other type fails the cast. Every result then passes through
        // DateUtils.truncateDate.
        Object date = paramMap.get("enddate");
        Date queryDate;
        if (date == null) {
            queryDate = DateUtils.getCurrentDate();
        } else if (date instanceof String) {
            queryDate = DateUtils.stringToDate((String) date, "yyyy-MM-dd HH:mm:ss");
        } else {
            queryDate = (Date) date;
        }
        return DateUtils.truncateDate(queryDate);
    }


    /**
     * 通过规则和规则元素参数构建规则元素使用的datasetX
     *
     * @param className  class className
     * @param itemNames  规则元素名称
     * @param types      数据类型
     * @param collection 集合
     */
    public static DataSet createRow(String className, String[] itemNames, DataType[] types, Collection<Object[]> collection) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(itemNames, types);
        CollectionInput inputs = new CollectionInput(rowMeta, collection);
        return Algo.create(className).createDataSet(new Input[]{inputs});
    }

    /**
     * 判断一个 数据集是否为空，并且关闭,流
     */
    public static boolean checkEmptyAndClose(DataSet ds) {
        // A null set counts as empty; otherwise it is closed even when isEmpty throws, so it
        // cannot be read afterwards.
        if (ds == null) {
            return true;
        }
        try {
            return ds.isEmpty();
        } finally {
            ds.close();
        }
    }
}
