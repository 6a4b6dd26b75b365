/*
 * Declares the contract a report strategy fulfils: column definitions, the query and its
 * pre-check, filter defaults, chart data, row display, tree mode and hyperlinks. Only the
 * defaulted methods are optional. Their defaults do nothing before the query or on row display,
 * accept every query, switch tree mode on and make no field a link.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;

public interface IDataStrategy {

    Map<String,LocaleString> getColumns();
    //列表查询数据
    DataSet query(ReportQueryParam reportQueryParam, Object obj);
    //初始化过滤条件
    Map<String,Object> getFilterControlMap(ReportShowParameter param);
    //查询前处理
    default void beforeQuery(ReportQueryParam queryParam, IDataModel model){

    };

    default boolean verifyQuery(ReportQueryParam reportQueryParam){
        return true;
    }

    /**
     * Each entry describes one chart column, and the rows from buildData must follow the same
     * order.
     */
    List<Object[]> getColumnItems();

    //组装列图数据
    List<Object[]> buildData(List<Object[]> data, Map<String,Object> param);
    //初始化列表前端显示
    default void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam, IDataModel model){

    }
    //设置树形列表
    default void setTreeReportList(TreeReportListEvent treeReportListEvent){
        treeReportListEvent.setTreeReportList(true);
    }

    //超链接点击
    void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent, IDataModel model, IReportView view);

    //需要超链接的字段
    default Set<String> getHyperLinkKey(){
        return new HashSet<>();
    }

}
