/*
 * Builds and stores the metadata of an analysis model's two tables: a summary table and a detail
 * ("_d") table. The private constructor wraps any object as a ModelBusinessDynamic, and everything
 * else is read from that wrapper. save() fills one MetaDesigner per table in a fixed sequence:
 * system fields, column props, list layout, then indexes, and saves each one with the model's
 * database type. The summary table is saved before the detail table. delete() drops whichever of
 * the two tables exists.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.list.ListColumnAp;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.business.base.designer.meta.MetaDesigner;
import kd.fi.psa.business.base.designer.meta.MetaUtil;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.designer.enums.FieldLang;
import kd.fi.psa.common.base.designer.enums.OperationLang;

public class ModelMetaDesigner {

    /**
     * Plugin class names that buildDetailListMeta and save attach only to the detail table's list,
     * form and operations.
     */
    private static final String PLUGIN_DETAIL_LIST_SUPPLEMENTARYLISTPLUGIN = "kd.fi.psa.formplugin.designer.bind.SupplementaryListPlugin";
    private static final String PLUGIN_DETAIL_FORM_IMPORT = "kd.fi.psa.formplugin.designer.bind.SupplementaryImportDataPlugin";

    private static final String PLUGIN_DETAIL_OP_DELETE_CK = "kd.fi.psa.opplugin.bind.CKSuppplementaryDataDeleteOp";
    private static final String PLUGIN_DETAIL_OP_DELETE = "kd.fi.psa.opplugin.bind.SuppplementaryDataDeleteOp";
    private static final String PLUGIN_DETAIL_OP_SAVE = "kd.fi.psa.opplugin.bind.SupplementaryDataSaveOp";
    private static final String PLUGIN_DETAIL_OP_SAVE_CK = "kd.fi.psa.opplugin.bind.CKSupplementaryDataSaveOp";
    private static final String PLUGIN_DETAIL_OP_IMPORT = "kd.fi.psa.formplugin.designer.bind.SupplementaryOpBatchImportPlugin";

    /**
     * Source of table numbers, columns, org and period keys and database type for every step; it
     * is fixed at construction.
     */
    private final ModelBusinessDynamic model;

    /**
     * An existing ModelBusinessDynamic is reused as is; any other object is converted by
     * ModelBusinessDynamic.create.
     */
    private ModelMetaDesigner(Object model) {
        if (model instanceof ModelBusinessDynamic)
            this.model = (ModelBusinessDynamic) model;
        else
            this.model = ModelBusinessDynamic.create(model);
    }

    public static ModelMetaDesigner create(Object object) {
        return new ModelMetaDesigner(object);
    }


    /**
     * 保存汇总表与业务表的元数据，返回汇总表是否为延迟任务
     */
    public boolean save() {
        // The summary designer is saved before the detail designer is created, so a failure on the
        // summary side leaves the detail table untouched, while a later detail failure leaves the
        // summary save already done.
        try {
            MetaDesigner metaDesigner = model.createMetaDesigner();
            addCommonSysFields(metaDesigner);

            // The _markpass field is added only to the summary table; the detail table never
            // receives it.
            metaDesigner.addSysField(FieldLang._markpass.createField());

            // Column props are set before the list layout is built, because buildSumListMeta adds
            // list columns by the keys of these same columns.
            metaDesigner.setColumnProp(model.getAllColumn());
            buildSumListMeta(metaDesigner);

            // 组织，期间索引
            metaDesigner.createIndex("_opi",
                    "f" + model.getOrgNumber(),
                    "f" + model.getPeriodNumber(),
                    "fimportbatch");

            // Indexes the fdimhash column of the dimhash field that addCommonSysFields added.
            metaDesigner.createIndex("dimhash",
                    "fdimhash");

            // The summary table is persisted here, before any detail-table work starts.
            metaDesigner.save(model.getDataBaseType());


            // 处理业务表 d
            MetaDesigner metaDesigner_d = model.createMetaDesigner_d();
            // 将分析模型id放到表单自定义属性里，以便列表界面取当前分析模型id
            metaDesigner_d.getCustomProperties().put("analysis_model", model.getPkValue());
            // The analysis_model property and this import plugin are added only to the detail
            // form.
            metaDesigner_d.addFormPlugin(MetaUtil.createPlugin(PLUGIN_DETAIL_FORM_IMPORT));

            // The detail table gets the shared system fields plus its own extra fields such as
            // summaryid and the exec-log ids.
            addCommonSysFields(metaDesigner_d);
            addDetailSysFields(metaDesigner_d);

            metaDesigner_d.setColumnProp(model.getAllColumn());
            buildDetailListMeta(metaDesigner_d);

            // 组织，期间索引
            metaDesigner_d.createIndex("_opo",
                    "f" + model.getOrgNumber(),
                    "f" + model.getPeriodNumber(),
                    "foperationstatus");
            // Indexes fsummaryid, the detail row's summaryid field added by addDetailSysFields.
            metaDesigner_d.createIndex("summaryid",
                    "fsummaryid");
            // Composite index over the sub-exec-log id and exec parent bill id columns, both added
            // by addDetailSysFields.
            metaDesigner_d.createIndex("_sp",
                    "fsubexeclogid",
                    "fexecparentbillid");

            metaDesigner_d.createIndex("dimhash",
                    "fdimhash");

            metaDesigner_d.save(model.getDataBaseType());

            // Only the summary designer's lazy-task flag is returned; the detail save does not
            // affect the result.
            return metaDesigner.isLazyTask();
        } catch (Exception ex) {
            // Any checked or unchecked exception from either table is rethrown as a business
            // exception tagged "[faf]model,designer save".
            throw FAFUtils.bizExption("[faf]model,designer save", ex);
        }
    }

    /**
     * Re-saves both tables only when the model has a non-blank view table number. Otherwise it
     * returns false, the same value as a save whose summary task is not lazy.
     */
    public boolean saveTableChange() {
        if (StringUtils.isNotBlank(model.getTableNumberView())) {
            return save();
        }
        return false;
    }

    /**
     * Each table is dropped only if the model reports it exists, summary first, so a missing table
     * never blocks dropping the other.
     */
    public void delete() {
        if (model.exsitTable()) {
            MetaUtil.deleteTable(model.getDataBaseType(), model.getTableNumber());
        }

        if (model.exsitTable_d()) {
            MetaUtil.deleteTable(model.getDataBaseType(), model.getTableNumber_d());
        }
    }


    private void buildSumListMeta(MetaDesigner designer) {
        // The list caption is the display name followed by the database type text in full-width
        // parentheses, e.g. "Sales（X）".
        designer.initListContainerAp(MetaUtil.toLocaleString(new LocaleString(String.format("%1$s（%2$s）", designer.getDisplayName(), model.getDataBaseType().getText()))));
        designer.createIndex();

        // Org and period both become common filters; they differ only in the third flag passed to
        // addFilterGridViewAp.
        designer.addFilterGridViewAp(model.getOrgNumber(), true, false);
        designer.addFilterGridViewAp(model.getPeriodNumber(), true, true);

        List<ColumnProp> allColumn = model.getAllColumn();
        for (ColumnProp prop : allColumn) {
            // A calculated measure is added with flag false and default visibility; a stored
            // measure is added with true and a hyperlink. Every column, measure or not, is also
            // added to the "qingview" list.
            if (prop instanceof MeasureProp) {
                List<ListColumnAp> columnAps
                        = designer.addFieldToList(prop.getKey(), !((MeasureProp) prop).isCalc());
                for (ListColumnAp columnAp : columnAps) {
                    if (((MeasureProp) prop).isCalc()) {
                        columnAp.setVisible("default");
                    } else {
                        columnAp.setHyperlink(true);
                    }
                }

                designer.addFieldToList(prop.getKey(), "qingview");
            } else {
                designer.addFieldToList(prop.getKey(), true);
                designer.addFieldToList(prop.getKey(), "qingview");
            }
        }


        designer.addBarItemApToList(OperationLang.linkquerydetails);

        // Export is set to work by list through an ExportParameter with byList true.
        ExportParameter exportParameter = new ExportParameter();
        exportParameter.setByList(true);
        designer.addBarItemApToList(OperationLang.exportbylist, exportParameter);

        designer.addBarItemApToList(OperationLang.view).setVisible("");
        designer.addBarItemApToList(OperationLang.refresh);
        designer.addBarItemApToList(OperationLang.btn_close);

        designer.addListPlugin(MetaUtil.createPlugin("kd.fi.psa.formplugin.designer.bind.AnalysisModelMetadataListPlugin"));
        designer.getListMetaItemById("fastsearchgridview").setVisible("");
        designer.getListMetaItemById("schemefilterview").setVisible("lookup");
    }


    private void buildDetailListMeta(MetaDesigner designer) {
        designer.initListContainerAp(MetaUtil.toLocaleString(new LocaleString(String.format("%1$s（%2$s）", designer.getDisplayName(), model.getDataBaseType().getText()))));
        designer.createIndex();

        // 快捷过滤
        designer.addFastsearchgridview("importbatch");
        // 常用过滤条件
        designer.addFilterGridViewAp(model.getOrgNumber(), true, false);

        // 仅内置期间实体添加期间过滤条件
        String periodEntityId = model.getPeriodEntityId();
        // A period filter is added only for the two built-in period entities; a model using any
        // other period entity gets no period filter on the detail list.
        if ("bd_period".equals(periodEntityId) ||
                "psa_analysisperiod".equals(periodEntityId)) {
            designer.addFilterGridViewAp(model.getPeriodNumber(), false, true);
        }

        designer.addFilterGridViewAp("createtime", false, false);
        designer.addSchemeFilterViewAp("createtime");

        designer.addListPlugin(MetaUtil.createPlugin(PLUGIN_DETAIL_LIST_SUPPLEMENTARYLISTPLUGIN));

        // The import batch column is shown first and rendered as a hyperlink.
        designer.addSingleFieldToList("importbatch").setHyperlink(true);

        List<ColumnProp> allColumn = model.getAllColumn();
        for (ColumnProp prop : allColumn) {
            // Calculated measures are left off the detail list. The second argument is true only
            // for dimension columns, so stored measures are added with false.
            if (prop instanceof MeasureProp && ((MeasureProp) prop).isCalc()) {
                continue;
            }
            designer.addFieldToList(prop.getKey(),
                    prop instanceof DimensionProp);
        }


        // Import, export and export-log actions sit as dropdown items under the "importdata"
        // button.
        designer.addBarItemApToList(OperationLang.importdata);
        designer.addDropdownItemToList("importdata", OperationLang.importdetails);
        designer.addDropdownItemToList("importdata", OperationLang.exportdata);
        designer.addDropdownItemToList("importdata", OperationLang.exportdata_expt);
        designer.addDropdownItemToList("importdata", OperationLang.exportlog);
        designer.addBarItemApToList(OperationLang.viewdata);
        designer.addBarItemApToList(OperationLang.delete);
        designer.addBarItemApToList(OperationLang.refresh);
        designer.addBarItemApToList(OperationLang.btn_close);

        // The CK flag picks the CK variants of the save and delete plugins. The batch import
        // plugin is bound to "importdata" only in the non-CK branch.
        if (model.isCK()) {
            designer.setOperationPlugin("delete", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_DELETE_CK));
            designer.setOperationPlugin("save", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_SAVE_CK));
        } else {
            designer.setOperationPlugin("save", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_SAVE));
            designer.setOperationPlugin("delete", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_DELETE));
            designer.setOperationImportParameter("importdata", MetaUtil.createPlugin(PLUGIN_DETAIL_OP_IMPORT));
        }
     }


    /**
     * Fields shared by both tables. Only importbatch is added with the three extra true flags.
     */
    private void addCommonSysFields(MetaDesigner designer) {
        // 基础字段
        designer.addSysField(FieldLang.createtime.createField());
        designer.addSysField(FieldLang.dimhash.createField());//记录维度hashid

        // 状态字段
        designer.addSysField(FieldLang.importbatch.createField(), true, true, true);
        designer.addSysField(FieldLang.collectstatus.createField());
        designer.addSysField(FieldLang.operationstatus.createField());
        designer.addSysField(FieldLang.offstatus.createField());
        designer.addSysField(FieldLang.datastatus.createField());

        designer.addSysField(FieldLang.situationtype.createField());
        designer.addSysField(FieldLang.del.createField());
    }

    /**
     * Links each detail row to its summary row, source bill, source form and execution logs, plus
     * a creation timestamp.
     */
    private void addDetailSysFields(MetaDesigner designer) {
        // 业务表专有字段
        designer.addSysField(FieldLang.summaryid.createField());
        designer.addSysField(FieldLang.sourcebillid.createField());
        designer.addSysField(FieldLang.execlogid.createField());
        designer.addSysField(FieldLang.subexeclogid.createField());
        designer.addSysField(FieldLang.execparentbillid.createField());
        designer.addSysField(FieldLang.sourceformid.createField());
        // 添加创建时间戳
        designer.addSysField(FieldLang.createstamp.createField());
    }

}
