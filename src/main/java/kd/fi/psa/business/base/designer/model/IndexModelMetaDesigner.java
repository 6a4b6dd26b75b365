/*
 * Turns an index model into designer metadata and saves it for the model's database type. save
 * gets a MetaDesigner from the model and sets the model's columns on it. It then registers four
 * system fields and lays out the list: container title, index, organisation, period and dimension
 * filters, list columns and toolbar buttons. The designer is then saved, and any exception is
 * wrapped into a business exception. The list layout refers to columns and system fields by key
 * and runs after they have been added. saveTableChange only saves when a table number view is set,
 * and delete drops the table only when the model reports that one exists.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.business.base.designer.meta.MetaDesigner;
import kd.fi.psa.business.base.designer.meta.MetaUtil;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.designer.enums.FieldLang;
import kd.fi.psa.common.base.designer.enums.OperationLang;

public class IndexModelMetaDesigner {
	
    @SuppressWarnings("unused")
	private static final Log logger = LogFactory.getLog(IndexModelMetaDesigner.class);
    
    private final IndexModelBusinessDynamic indexModel;

    @SuppressWarnings("unused")
	private final DevportalUtilProxy devportalUtilProxy = new DevportalUtilProxy();

    /**
     * The argument is used as is when it is already an IndexModelBusinessDynamic; any other object
     * is passed to IndexModelBusinessDynamic.create.
     */
    private IndexModelMetaDesigner(Object indexModel) {
		if(indexModel instanceof IndexModelBusinessDynamic){
            this.indexModel = (IndexModelBusinessDynamic)indexModel;
        }else {
            this.indexModel = IndexModelBusinessDynamic.create(indexModel);
        }

    }

	public static IndexModelMetaDesigner create(Object object) {
		return new IndexModelMetaDesigner(object);
    }

    /**
     * 指标模型保存接口
     */
    public boolean save() {
        try {
            MetaDesigner metaDesigner = this.indexModel.createMetaDesigner();
            metaDesigner.setColumnProp(indexModel.getAllColumn());
            this.addCommonSysFields(metaDesigner);
            this.buildListMeta(metaDesigner);
            metaDesigner.save(this.indexModel.getDataBaseType());
            // The result is the designer's lazy-task flag, not a success flag; failures arrive as
            // the wrapped exception.
            return metaDesigner.isLazyTask();
        } catch (Exception ex) {
            throw FAFUtils.bizExption("designer: index model save.", ex);
        }
    }

    /**
     * 表修改时调用
     */
    public boolean saveTableChange() {
        // With a blank table number view nothing is saved and false is returned.
        if(StringUtils.isNotBlank(this.indexModel.getTableNumberView())){
            return this.save();
        }
        return false;
    }


    /**
     * 删除指标模型
     */
    public void delete(){
        if(this.indexModel.exsitTable()) {
            MetaUtil.deleteTable(indexModel.getDataBaseType(),indexModel.getTableNumber());
        }
    }

    /**
     * 指标模型列表
     * @param designer
     */
    private void buildListMeta(MetaDesigner designer){
        //列表数据容器
        designer.initListContainerAp(
                MetaUtil.toLocaleString(new LocaleString(String.format("%1$s（%2$s）",indexModel.geTableName(),indexModel.getDataBaseType().getText())))
        );
        
        designer.createIndex(); //创建索引

        //过滤条件
        designer.addFilterGridViewAp(this.indexModel.getOrgField().getNumber(), true, false);
        
        // A period filter is added only when the period field refers to bd_period or
        // psa_analysisperiod; any other period entity gets no period filter.
        String periodEntityId = this.indexModel.getPeriodField().getBaseEntityNumber();
		if ("bd_period".equals(periodEntityId) || "psa_analysisperiod".equals(periodEntityId)) {
			designer.addFilterGridViewAp(this.indexModel.getPeriodField().getNumber(), false, true);
		}

		// 获取维度过滤条件方案
		List<ColumnProp> props = this.indexModel.getAllColumn();
		// Only columns that are DimensionProp instances get a scheme filter; measures and other
		// columns are skipped.
		for (ColumnProp prop : props) {
			if (prop instanceof DimensionProp) {
				designer.addSchemeFilterViewAp(prop.getKey());
			}
		}

		// 所有字段
		List<ColumnProp> allColumn = this.indexModel.getAllColumn();
		// Every model column is listed, in getAllColumn order, ahead of the built-in fields.
		for (ColumnProp columnProp : allColumn) {
			designer.addFieldToList(columnProp.getKey());
		}

        // 内置字段
        designer.addFieldToList(FieldLang.index_pk.name());
        // The three index system fields follow the model columns; createstamp, though registered
        // as a system field, is not added to the list.
        designer.addFieldToList(FieldLang.index_valuetype.name());
        designer.addFieldToList(FieldLang.index_value.name());


        //操作列表
        designer.addBarItemApToList(OperationLang.refresh);
        designer.addBarItemApToList(OperationLang.btn_close);

    }
    
    
    /**
     * 添加通用字段
     */
    private void addCommonSysFields(MetaDesigner designer){
        // Registered on every save, so every table carries these four fields in addition to the
        // model's columns.
        designer.addSysField(FieldLang.index_pk.createField());
        designer.addSysField(FieldLang.index_valuetype.createField());
        designer.addSysField(FieldLang.index_value.createField());
        designer.addSysField(FieldLang.createstamp.createField());
    }
    
}
