/*
 * Base for analysis report handlers that turn ledger rows into an organization tree with rolled-up
 * totals. Subclasses supply column keys and types, per-row map building and the parent-child merge
 * in dataHandler. calculate drives these by first grouping rows by rowid, then walking each root's
 * organization tree bottom-up. query wraps getValues into an in-memory DataSet, beforeQuery
 * prepares the parameters and filters getValues relies on, and hyperLinkClick opens the data query
 * form for the clicked organization. Subclasses must set anlsCommonTypeEnum, which beforeQuery
 * reads.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.bei.util.EmptyUtil;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

public abstract class AnlsModelCommonHandler implements IDataStrategy {


    /**
     * 分析模型类型
     */
    protected AnlsCommonTypeEnum anlsCommonTypeEnum;

    protected AnlsCommonTypeEnum getEnum() {
        return anlsCommonTypeEnum;
    }

    /**
     * 数据模型编码
     */
    abstract String getModelNumber();

    /**
     * The map built here must carry every key that dataHandler and getValues later read.
     */
    abstract Map<String, Object> buildMap(Row next, Map<String, Object> paramMap);

    /**
     * 子节点数据处理
     */
    abstract void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur);

    abstract void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap);

    /**
     * 获取列Key
     */
    abstract String[] getColumnKeys();

    /**
     * 列类型
     */
    abstract DataType[] getColumnTypes();

    /***
     * 重写此方法以自定义数据
     */
    abstract Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object obj);

    /**
     * Runs in hyperLinkClick after the organization and date filters are set; the default adds
     * nothing.
     */
    protected void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel
            model) {
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent, IDataModel model, IReportView view) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // The clicked row must carry a list_org reference; the drill-down is scoped to that
        // organization.
        Long orgId = rowData.getDynamicObject("list_org").getLong("id");
        // Throws KDBizException when the model number is empty or unknown, before any form opens.
        DynamicObject analysisModel = queryModelAssertExist(getModelNumber());
        Map<String, Object> paramMap = new HashMap<>(8);
        ReportQueryParam param = new ReportQueryParam();
        Object value = model.getValue("enddate");

        // 设置下钻数据模型查询参数
        FilterInfo filter = param.getFilter();
        filter.addFilterItem("anasystem", analysisModel.getLong("analysis_system.id"));
        filter.addFilterItem("anamodel", analysisModel.getLong("id"));
        // The drill-down covers data up to the end date currently shown on the report form.
        filter.addFilterItem("enddate", value, "<=");
        // 添加参数过滤
        Long defaultOrgId = CommonReportServiceHelper.getDefaultOrgId();
        // For the default organization no org condition is added at all.
        if (!defaultOrgId.equals(orgId)) {
            // 非默认组织时按其全部下级组织过滤
            List<Long> allSubordinateOrgs = CommonReportServiceHelper.getAllSubordinateOrgs(orgId);
            filter.addFilterItem("org", allSubordinateOrgs, "in");
        }
        // 添加模型扩展过滤
        addHyperLinkFilter(hyperLinkClickEvent, param, model);
        // Marks the request as a drill-down; paramMap stays empty and only param carries the
        // filters.
        param.getCustomParam().put("from_linkquery", "true");
        // 显示下钻原始数据模型
        AnlsShowFormHelper.showForm("psa_data_query", paramMap, param, view);
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) {
        // Keys and types are paired by position, so both arrays need the same length and order.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(getColumnKeys(), getColumnTypes());
        CollectionInput inputs = new CollectionInput(rowMeta, getValues(reportQueryParam, obj));
        return Algo.create(getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * <pre>
     *      转换逻辑：
     *          1、计算各层级之间的数据之和；
     *          2、父层级数据 = 子层级数据之和；逐级向上，直至根节点；
     *          3、设置有无下级组织标识；
     *
     * </pre>
     *
     * @param ds       数据集
     * @param rootIds  根节点组织ID列表
     * @param paramMap 参数集
     */
    public Map<String, Map<String, Object>> calculate(DataSet ds, List<Long> rootIds, Map<String, Object> paramMap) {
        // Delegates with sumSubOrg true, so parent organizations receive their children's totals.
        return calculate(ds, rootIds, paramMap, true);
    }

    /**
     * <pre>
     *      转换逻辑：
     *          1、计算各层级之间的数据之和；
     *          2、父层级数据 = 子层级数据之和；逐级向上，直至根节点；
     *          3、设置有无下级组织标识；
     *
     * </pre>
     *
     * @param ds          数据集
     * @param rootIds     根节点组织ID列表
     * @param paramMap    参数集
     * @param sumSubOrg   计算子组织金额
     */
    public Map<String, Map<String, Object>> calculate(DataSet ds, List<Long> rootIds, Map<String, Object> paramMap,
                                                      boolean sumSubOrg) {
        // Keyed by rowid, which calculateSumValue matches against tree node ids, so rowid must be
        // the organization id as text.
        Map<String, Map<String, Object>> nodeMap = new HashMap<>(16);
        // 各组织的数据明细
        while (ds.hasNext()) {
            Row next = ds.next();
            String rowId = next.getString("rowid");
            if (nodeMap.containsKey(rowId)) {
                // 分组数据合计处理
                groupHandler(next, nodeMap.get(rowId), paramMap);
            } else {
                // 创建分组数据
                Map<String, Object> mapItem = buildMap(next, paramMap);
                nodeMap.put(rowId, mapItem);
            }
        }

        // With sumSubOrg false, each map holds only its own organization's rows, with no pid or
        // group flag.
        if (sumSubOrg) {
            // 按照组织层级由下向上汇总金额
            for (Long rootId : rootIds) {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(rootId.toString());
                // The root is named as the tree's other nodes are ("number name"): a root without
                // rows of its own takes its name from the node text.
                DynamicObject rootOrg = BusinessDataServiceHelper.loadSingleFromCache(rootId, "bos_org");
                treeNode.setText(rootOrg == null ? "" : rootOrg.getString("number") + " " + rootOrg.getString("name"));
                treeNode.setChildren(CommonReportServiceHelper.getDirectChild(rootId));
                calculateSumValue(treeNode, nodeMap);
            }
        }
        return nodeMap;
    }

    /**
     * 从子组织向上计算各个层级组织的金额
     */
    public void calculateSumValue(TreeNode node, Map<String, Map<String, Object>> nodeMap) {
        // Post-order walk: each child subtree is summed before the child is merged into its
        // parent, so totals accumulate from leaves to root. Children without data are skipped, and
        // a parent without own rows gets a map holding only rowid.
        if (node == null || node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            calculateSumValue(child, nodeMap);
            Map<String, Object> cur = nodeMap.get(child.getId());
            if (cur == null) {
                continue;
            }

            Map<String, Object> parent = nodeMap.get(node.getId());
            if (parent == null) {
                parent = new HashMap<>(8);
                parent.put("rowid", node.getId());
                nodeMap.put(node.getId(), parent);
            }
            dataHandler(node, parent, cur);
        }
    }


    /**
     * Clearing first means getValues starts from the org filter set here. The amount unit is
     * stored only when non-empty; the org id and a filter over all its subordinate orgs are added
     * only when an organization is selected.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam, IDataModel model) {
        // 组装查询条件
        queryParam.getCustomFilter().clear();
        queryParam.getCustomParam().put("type", getEnum().getValue());
        String value = (String) model.getValue("amountunit");
        if (StringUtils.isNotEmpty(value)) {
            queryParam.getCustomParam().put("amountunit", value);
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (Objects.nonNull(org)) {
            queryParam.getCustomParam().put("org", org.getLong("id"));
            List<Long> allSubordinateOrgs = CommonReportServiceHelper.getAllSubordinateOrgs(org.getLong("id"));
            queryParam.getCustomFilter().add(new QFilter("org", "in", allSubordinateOrgs));
        }
    }

    /**
     * Rejects an empty number and a number with no psa_analysismodel record, both with
     * KDBizException; the lookup goes through the cache.
     */
    private DynamicObject queryModelAssertExist(String modelNum) {
        if (EmptyUtil.isEmpty(modelNum)) {
            throw new KDBizException("analysis model number must not be null");
        }
        // query model by number
        QFilter qFilter = new QFilter("number", "=", modelNum);
        // 数据模型
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache("psa_analysismodel", qFilter.toArray());
        if (analysisModel == null) {
            throw new KDBizException("analysis model number not exist");
        }
        return analysisModel;
    }

    /**
     * Fails the same way as queryModelAssertExist when the model is missing.
     */
    public String getAnlsModelTableNumber() {
        DynamicObject analysisModel = queryModelAssertExist(getModelNumber());
        ModelBusinessDynamic mbd = ModelBusinessDynamic.create(analysisModel);
        return mbd.getTableNumber();
    }

}
