/*
 * Builds the shared data for financing analysis charts: outstanding loan amounts per organization,
 * split into amount columns by loan type and by whether the creditor is an internal unit.
 * getValues queries loan bills for the chosen org and passes them to calculate with that org as
 * the single root; buildMap, groupHandler and dataHandler are the per-row and roll-up hooks, and
 * the resulting maps are flattened in getColumnKeys order. Drill-down filters use the same loan
 * type and creditor mapping through DebtLoanAmountFieldEnum, and getFilterControlMap supplies the
 * filter-panel values.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.fi.psa.business.anls.strategy.DebtAnlsSeriviceHelper;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.common.enums.DebtLoanAmountFieldEnum;
import kd.fi.psa.common.enums.DebtLoanTypeEnum;

/**
 * 融资分析 图数据公共逻辑
 *
 */
public abstract class FinancingDiagramHandler extends AnlsModelCommonHandler {


    @Override
    String getModelNumber() {
        return "debt_analysis";
    }

    @Override
    Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
        Map<String, Object> mapItem = new HashMap<String, Object>(16);
        String orgId = next.getString("rowid");
        BigDecimal totalAmount = next.getBigDecimal("notrepayamount");
        // Amounts are converted by amountUnitConversion using paramMap before being stored, so
        // every later sum works on converted values.
        totalAmount = DebtAnlsSeriviceHelper.amountUnitConversion(paramMap, totalAmount);
        mapItem.put("rowid", orgId);
        mapItem.put("list_org", Long.valueOf(orgId));
        mapItem.put("orgname", next.getString("orgname"));
        //按借款类型及是否内部单位确定金额列
        String amountKey = getAmountField(next.getString("loantype"), next.getString("creditortype"));
        // A row whose loan type and creditor type map to no column adds no amount, not even to
        // amount6_total, though the map still holds its id and name.
        if (amountKey != null) {
            mapItem.put(amountKey, totalAmount);
            mapItem.put("amount6_total", totalAmount);
        }
        return mapItem;
    }

    @Override
    void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
        if (!parent.containsKey("list_org")) {
            parent.put("list_org", Long.parseLong(pNode.getId()));
            parent.put("rowid", pNode.getId());
            // The first merge seeds the parent from the tree node with pid "0"; if that parent is
            // later merged as a child, its pid is replaced by the cur assignment below.
            parent.put("pid", "0");
        }
        cur.put("pid", parent.get("rowid"));
        parent.put("isgroupnode", true);
        // The node text is split on spaces and its second token used as the name, so "01 HQ" gives
        // "HQ"; text without a space is used whole.
        String[] split = pNode.getText().split(" ");
        parent.put("orgname", split.length > 1 ? split[1] : pNode.getText());
        // 对所有以 "amount" 开头的列进行累加
        cur.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("amount"))
                .forEach(entry -> {
                    String key = entry.getKey();
                    // Every amount key of the child, amount6_total included, is added to the
                    // parent's value, or to zero when the parent lacks it: children with 100 and
                    // 50 on amount61 give the parent 150.
                    BigDecimal childValue = new BigDecimal(entry.getValue().toString());
                    BigDecimal parentValue = parent.containsKey(key) ? new BigDecimal(parent.get(key).toString()) : BigDecimal.ZERO;
                    parent.put(key, parentValue.add(childValue));
                });
    }

    @Override
    void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
        BigDecimal totalAmount = next.getBigDecimal("notrepayamount");
        totalAmount = DebtAnlsSeriviceHelper.amountUnitConversion(paramMap, totalAmount);
        String loanType = next.getString("loantype");
        String creditorType = next.getString("creditortype");
        String amountField = getAmountField(loanType, creditorType);
        if (amountField != null) {
            // The converted amount is added both to its column and to amount6_total: rows of 100
            // on amount61 and 50 on amount62 for one org give amount61 100, amount62 50 and
            // amount6_total 150.
            map.put(amountField, totalAmount.add(map.containsKey(amountField) ? new BigDecimal(map.get(amountField).toString()) : BigDecimal.ZERO));
            map.put("amount6_total", totalAmount.add(map.containsKey("amount6_total") ? new BigDecimal(map.get("amount6_total").toString()) : BigDecimal.ZERO));
        }
    }

    /**
     * 借款类型、是否内单 转换key
     * @param loantype
     * @param creditortype
     * @return
     */
    private String getAmountField(String loantype,String creditortype) {
        // Calling equals on the literal makes a null creditortype count as not internal; null
        // comes back when DebtLoanAmountFieldEnum has no key for the pair.
        boolean isInnerUnit="innerunit".equals(creditortype);
        DebtLoanTypeEnum debtLoanType = DebtLoanTypeEnum.getEnum(loantype);
        DebtLoanAmountFieldEnum amountKey=DebtLoanAmountFieldEnum.getByType(debtLoanType,isInnerUnit);
        return amountKey!=null? amountKey.getKey():null;
    }

    @Override
    String[] getColumnKeys() {
        // Parallel to getColumnTypes, and getValues fills row arrays in this order.
        return new String[]{"list_org", "pid", "rowid", "isgroupnode", "amount6", "amount61", "amount62", "amount63", "amount64", "amount65", "amount66", "amount67", "amount6_total"};
    }

    @Override
    DataType[] getColumnTypes() {
        return new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.BooleanType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};
    }


    @Override
    Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object o) {
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        Long orgId = (Long) (customParam.get("org"));
        String tableNum = getAnlsModelTableNumber();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("bos_org", orgId);

        // The loan query receives only bos_org and the analysis model table number.
        DataSet queryDataSet = DebtAnlsSeriviceHelper.queryLoanBillDataSetExcludeInnerUnit(hashMap, tableNum);
        String[] columnKeys = getColumnKeys();
        // customParam, not hashMap, is given as the paramMap argument, so its settings are what
        // buildMap and groupHandler pass to amountUnitConversion.
        Map<String, Map<String, Object>> calculate = calculate(queryDataSet, Collections.singletonList(orgId), customParam);
        Collection<Object[]> returnValue = new ArrayList<>(calculate.size());
        for (Map<String, Object> map : calculate.values()) {
            Object[] objects = new Object[columnKeys.length];
            for (int i = 0; i < columnKeys.length; i++) {
                String key = columnKeys[i];
                if ("pid".equals(key)) {
                    if (!(map).containsKey("pid")) {
                        // Maps that never received a pid are given the root marker "0".
                        objects[i] = "0";
                    } else {
                        objects[i] = map.get(key).toString();
                    }
                } else if ("rowid".equals(key)) {
                    objects[i] = map.get(key).toString();
                } else if ("isgroupnode".equals(key) && !map.containsKey("isgroupnode")) {
                    objects[i] = false;
                } else {
                    // A key missing from the map leaves the cell null, while a present but null
                    // amount becomes zero, so an org with no loans of a type shows an empty cell
                    // rather than 0.
                    if (map.containsKey(key)) {
                        if(key.startsWith("amount6")){
                            objects[i] = (map.get(key)!=null)?new BigDecimal(map.get(key).toString()):BigDecimal.ZERO;
                        }else{
                            objects[i] = map.get(key);
                        }
                    }
                }
            }
            returnValue.add(objects);
        }
        return returnValue;
    }

    /**
     * 融资能力-借款支持超链接key
     *
     * @return
     */
    @Override
    public Set<String> getHyperLinkKey() {
        // The clickable columns are exactly the keys DebtLoanAmountFieldEnum lists.
        return DebtLoanAmountFieldEnum.getAllKeys();
    }

    @Override
    protected void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
        // The superclass filter is not called, so the drill-down gets only the filters added
        // below.
        String fieldName = hyperLinkClickEvent.getFieldName();
        Date endDate = (Date) model.getValue("enddate");
        List<QFilter> customFilter = param.getCustomFilter();
        //借款起息日小于等于报表的截至日期。
        customFilter.add(new QFilter("startintdate", "<=", endDate));
        // The clicked column maps back to its loan type and creditor side, mirroring
        // getAmountField: an internal-unit column filters creditortype = innerunit, any other
        // mapped column creditortype != innerunit. A column with no mapping gets only the date
        // filter.
        DebtLoanAmountFieldEnum amountFieldEnum=DebtLoanAmountFieldEnum.getAmountFieldByKey(fieldName);
        if(amountFieldEnum!=null) {
            customFilter.add(new QFilter("loantype", "=", amountFieldEnum.getLoanType()));
            customFilter.add(new QFilter("creditortype", amountFieldEnum.isInnerUnit()?"=":"!=", "innerunit"));
        }
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(getColumnKeys().length);
        for (String key : getColumnKeys()) {
            map.put(key, null);
        }
        return map;
    }

    /**
     * 过滤面板属性取值
     *
     * @param param
     * @return
     */
    @Override
    public Map<String, Object> getFilterControlMap(ReportShowParameter param) {
        Map<String, Object> returnMap = new HashMap<>(4);
        Map<String, Object> customParams = param.getCustomParams();
        Long orgId = null;
        if (customParams.containsKey("org")) {
            // The org parameter arrives as a JSON array, and only its first element is used,
            // parsed as a Long; when it is absent org stays null.
            List<Object> orgIdList = (List<Object>) SerializationUtils.fromJsonString(customParams.get("org").toString(), List.class);
            orgId = Long.valueOf(orgIdList.get(0).toString());
        }
        String amountUnit = null;
        if (customParams.containsKey("amountunit")) {
            amountUnit = customParams.get("amountunit").toString();
        }
        returnMap.put("org", orgId);
        // enddate is always set to the current short date from AnlsDataServiceHelper, whatever was
        // passed in.
        returnMap.put("enddate", AnlsDataServiceHelper.getCurrentShortDate());
        returnMap.put("amountunit", amountUnit);
        // type comes from the anlsCommonTypeEnum field, which is declared outside this class.
        returnMap.put("type", anlsCommonTypeEnum.getValue());
        return returnMap;
    }

}
