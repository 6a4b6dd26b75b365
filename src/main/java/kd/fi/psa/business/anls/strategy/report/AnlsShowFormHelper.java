/*
 * Opens follow-up forms from analysis reports and turns a stored condition JSON into a query
 * filter. showForm chooses a list, report or plain show parameter from the target form's model
 * type, copies the caller's map into custom parameters and opens the form in a new main tab.
 * showReport is the report-only shortcut. buildFilterCondition deserializes the condition and
 * resolves it against the analysis model's table view through getQFilterByFilterCondition. It
 * writes its results into the caller's map, so callers check the map keys rather than a return
 * value.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;
import kd.fi.psa.business.base.dataquery.ModelTableHelper;

/**
 * 各种打开表单方法
 *
 */
public class AnlsShowFormHelper {
    private static final Log logger = LogFactory.getLog(AnlsShowFormHelper.class);

    /**
     * The form's configured model type picks the parameter: "bill" opens a list and "report" opens
     * a report seeded with param. Any other type keeps the plain FormShowParameter, and param is
     * then ignored. Every map entry becomes a custom parameter, so a "dataServiceId" entry is also
     * passed on to the opened form.
     */
    public static void showForm(String formid, Map<String, Object> map, ReportQueryParam param, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        String modelType = FormMetadataCache.getFormConfig(formid).getModelType();
        if ("bill".equals(modelType)) {
            showParameter = new ListShowParameter();
        } else if ("report".equals(modelType)) {
            showParameter = new ReportShowParameter();
            ((ReportShowParameter) showParameter).setQueryParam(param);
            // 标识是指标透视分析打开的明细表
            if ("psa_data_query".equals(formid)) {
                ((ReportShowParameter) showParameter).setLinkQuery(true);
            }
        }
        showParameter.setFormId(formid);
        map.forEach(showParameter::setCustomParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The caption is replaced only when the id in "dataServiceId" maps to a record; otherwise
        // the form keeps its default caption. The id is parsed with Long.valueOf, so it must be
        // numeric text.
        if (map.containsKey("dataServiceId")) {
            DynamicObject ibaServiceMapping = AnlsDataServiceHelper.getIbaServiceMapping(
                    Long.valueOf(map.get("dataServiceId").toString()));
            if (Objects.nonNull(ibaServiceMapping)) {
                // The title is derived from the mapping's "comnontype" value, read under the field
                // name exactly as spelled.
                String type = ibaServiceMapping.getString("comnontype");
                String title = AnlsCommonTypeEnum.getTitle(type);
                showParameter.setCaption(title);
            }
        }
        view.showForm(showParameter);
    }

    /**
     * 弹窗值树、代开报表
     *
     * @param formId
     * @param param
     * @param view
     */
    public static void showReport(String formId, ReportQueryParam param, IFormView view) {
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        showParameter.setQueryParam(param);
        view.showForm(showParameter);
    }

    /**
     * Puts up to two entries into result: "originFilterJson" holds the condition's filter
     * re-serialized, and "qFilter" is added only when a non-empty filter can be built. An empty
     * complexJson leaves result untouched. Any exception is logged and swallowed, so result may
     * hold "originFilterJson" without "qFilter". analysis is the primary key of the analysis
     * model.
     */
    public static void buildFilterCondition(Map<String, Object> result, String complexJson, Object analysis) {
        if (StringUtils.isEmpty(complexJson)) {
            return;
        }
        try {
            CRCondition crCondition = SerializationUtils.fromJsonString(complexJson, CRCondition.class);
            FilterCondition filterCondition = crCondition.getFilterCondition();
            result.put("originFilterJson", SerializationUtils.toJsonString(filterCondition));
            QFilter qFilter = getQFilterByFilterCondition(filterCondition, analysis);
            if (!ObjectUtils.isEmpty(qFilter)) {
                result.put("qFilter", qFilter);
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Returns null when there is no condition or the model's table has not been created, because
     * the filter's field names are resolved against the entity type of that table's view.
     * buildFilter(true) must run before getQFilter can read the built filter.
     */
    private static QFilter getQFilterByFilterCondition(FilterCondition filterCondition, Object analysisPk) {
        if (ObjectUtils.isEmpty(filterCondition)) {
            return null;
        }
        DynamicObject analysismodel = BusinessDataServiceHelper.loadSingleFromCache(analysisPk, "psa_analysismodel");
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysismodel);
        if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
            return null;
        }
        String tableView = modelBusinessDynamic.getTableNumberView();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(tableView);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        filterBuilder.buildFilter(true);
        return filterBuilder.getQFilter();
    }
}
