/*
 * Shared base for guarantee diagram reports. It turns the calculated per-org maps into ordered
 * tree-list rows, reads filter values from the show parameters, opens the guarantee contract list
 * from a total-amount hyperlink, and divides amount fields by the chosen unit. Subclasses supply
 * the data sets, column keys and amount fields, whose defaults here return null. beforeQuery
 * places the selected org id under bos_org, which the subclasses' data queries read.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.util.DateUtils;

public abstract class GuaranteeDiagramHandler extends AnlsModelCommonHandler {


    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object obj) {
        Map<String,Object> customParam = reportQueryParam.getCustomParam();
        // This id is passed to calculate as a one-element list.
        Long orgId = (Long)customParam.get("org");
        String[] columnKeys = getColumnKeys();
        Collection<Object[]> returnValue = new ArrayList<>(16);
        // try-with-resources closes the data set once every map has been converted.
        try(DataSet queryDataSet = queryDataSet(reportQueryParam)){
            Map<String, Map<String,Object>> calculate = calculate(queryDataSet, Collections.singletonList(orgId),customParam);
            for (Map<String, Object> map : calculate.values()) {
                Object[] objects = new Object[columnKeys.length];
                for (int i = 0; i < columnKeys.length; i++) {
                    String key = columnKeys[i];
                    // Rows without a pid are top-level and get "0", and rows never marked as a
                    // group node get false. Any other key absent from the map stays null.
                    if ("pid".equals(key) && !map.containsKey("pid")) {
                        objects[i] = "0";
                    } else if ("isgroupnode".equals(key) && !map.containsKey("isgroupnode")) {
                        objects[i] = false;
                    } else if(map.containsKey(key)){
                        objects[i] = map.get(key);
                    }
                }
                returnValue.add(objects);
            }
        }
        return returnValue;
    }

    @Override
    public Map<String, Object> getFilterControlMap(ReportShowParameter param) {
        Map<String, Object> returnMap = new HashMap<>(4);
        Map<String, Object> customParams = param.getCustomParams();
        Long orgId = null;
        if (customParams.containsKey("org")) {
            // The org parameter is a JSON array, and only its first id is used.
            List<Object> orgIdList = (List<Object>) SerializationUtils.fromJsonString(customParams.get("org").toString(), List.class);
            orgId = Long.valueOf(orgIdList.get(0).toString());
        }
        Date endDate = null;
        if (customParams.containsKey("enddate")) {
            // enddate is parsed with the pattern yyyy-MM-dd HH:mm:ss.
            endDate = DateUtils.string2ToDate(customParams.get("enddate").toString(),"yyyy-MM-dd HH:mm:ss");
        }
        String amountUnit = null;
        if (customParams.containsKey("amountunit")) {
            amountUnit = customParams.get("amountunit").toString();
        }
        returnMap.put("org", orgId);
        returnMap.put("enddate", endDate);
        returnMap.put("amountunit", amountUnit);
        // type comes from the enum each subclass stores in its constructor.
        returnMap.put("type", this.anlsCommonTypeEnum.getValue());
        return returnMap;
    }

    @Override
    public Set<String> getHyperLinkKey() {
        // Only the total column is clickable, and clicks route to hyperLinkClick.
        return Sets.newHashSet("totalamount");
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent, IDataModel model, IReportView view) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // list_org holds the org as a referenced object, so its id is read from that object.
        Long orgId = rowData.getDynamicObject("list_org").getLong("id");
        ListShowParameter param = new ListShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 查询列表
        param.setBillFormId("gm_guaranteecontract");
        // 设置关联查询的主键ID
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        QFilter qFilter = new QFilter("entry_guaranteeorg.a_guaranteeorg", "=", orgId);
        // Fetches at most 10000 ids of contracts that have the row's org as a guarantee org in an
        // entry. The list then shows only those ids, and an empty collection is passed when none
        // match.
        DynamicObjectCollection query = QueryServiceHelper.query("gm_guaranteecontract", "id", qFilter.toArray(), null, 10000);
        Set<Object> ids = query.stream().map(v -> v.get("id")).collect(Collectors.toSet());
        if(!ObjectUtils.isEmpty(ids)){
            ids.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
        }
        param.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        view.showForm(param);
    }



    @Override
    public void beforeQuery(ReportQueryParam queryParam, IDataModel model) {
        super.beforeQuery(queryParam, model);
        DynamicObject org = (DynamicObject)model.getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            // Subclass data queries read the org id under bos_org.
            queryParam.getCustomParam().put("bos_org",org.getLong("id"));
        }
        // The duties are computed as of the selected end date (today when none is selected).
        queryParam.getCustomParam().put("enddate", model.getValue("enddate"));
    }

    @Override
    String getModelNumber() {
        return null;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        return null;
    }

    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }


    /**
     * Missing values count as zero. For example, parent 300 and child 200 leave 500 in the parent.
     */
    protected void handleParentCalculate(Map<String, Object> parent, Map<String, Object> cur, String key) {
        BigDecimal curAmt = (BigDecimal)cur.getOrDefault(key, BigDecimal.ZERO);
        BigDecimal parAmt = (BigDecimal)parent.getOrDefault(key, BigDecimal.ZERO);
        parent.put(key, parAmt.add(curAmt));
    }

    protected DataSet convertAmountUnit(DataSet dataset, Map<String, Object> paramMap){
        String amountunit = (String)paramMap.get("amountunit");
        Set<String> amountFields = getAmountFields();
        // Division runs only when a unit other than "1" is given and amount fields are defined.
        // For example, unit "10000" turns 50000 into 5.
        if (!ObjectUtils.isEmpty(amountunit) && !"1".equals(amountunit) && !ObjectUtils.isEmpty(amountFields)) {
            for (String field : amountFields) {
                dataset = dataset.updateField(field, field + "/" + amountunit);
            }
        }
        return dataset;
    }

    protected Set<String> getAmountFields(){
        return null;
    }

}
