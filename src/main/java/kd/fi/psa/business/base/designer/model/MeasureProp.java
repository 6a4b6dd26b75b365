/*
 * Builds the designer column for one measure as a nullable decimal field with precision 38, scale
 * 10 and default zero. Every call reloads the referenced measure from the psa_measure cache, and
 * its number supplies the key and, prefixed with f, the field name. A measuretype of "2" marks a
 * calculated measure. Such a column is not mandatory, cannot be imported, and gets index 101
 * instead of 100.
 */
package kd.fi.psa.business.base.designer.model;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Features;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.business.base.designer.meta.MetaUtil;
import kd.fi.psa.common.data.BusinessDynamic;

/**
 * 指标列属性
 *
 */
public class MeasureProp extends BusinessDynamic implements ColumnProp {

    private static final long serialVersionUID = 516985543420078472L;

    /**
     * Private so that instances are only made through create.
     */
    private MeasureProp(DynamicObject dynamic) {
        super(dynamic);
    }

    public static ColumnProp create(DynamicObject dynamicObject){
        return new MeasureProp(dynamicObject);
    }
    /**
     * 指标
     * @return
     */
    public DynamicObject getMeasure(){
    	// Only the referenced measure's primary key is used; the full measure is reloaded from the
    	// cache.
    	Object pkValue = getDynamic().getDynamicObject("measure").getPkValue();
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue,"psa_measure");
    }

    @Override
    public String getKey() {
        return getMeasure().getString("number");
    }

    @Override
    public String getFieldName() {
        return String.format("f%s",this.getKey());
    }

    @Override
    public LocaleString getDisplayName() {
        return MetaUtil.toLocaleString(getMeasure().getLocaleString("name"));
    }

    @Override
    public Field<?> createField() {
        DecimalField field = new DecimalField();
        field.setKey(this.getKey());
        field.setFieldName(this.getFieldName());
        field.setName(this.getDisplayName());
        // Empty values are allowed, although new rows start from the zero default set below.
        field.setEnableNull(true);
        //精度
        field.setPrecision(38);
        //小数位数
        field.setScale(10);

        // Ordinary measures leave the mandatory and importable settings at the field's defaults.
        if(this.isCalc()){
            field.setMustInput(false);
            //不可导入
            Features features = field.getFeatures();
            features.setImportable(false);
        }
        //默认值取0
        field.setDefValue(BigDecimal.ZERO);
        return field;
    }

    /**
     * @return 是否计算字段
     */
    public boolean isCalc() {
        return Objects.equals("2", this.getMeasure().getString("measuretype"));
    }

	@Override
	public int getIndex() {
		// Calculated measures get 101 and all others 100, so calculated columns always carry the
		// higher index.
		if(this.isCalc()) {
			return 101;
		}
		return 100;
	}

}
