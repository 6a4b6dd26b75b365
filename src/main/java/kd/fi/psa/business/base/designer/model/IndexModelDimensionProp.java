/*
 * Builds the designer column for one dimension of an index model, choosing the metadata field type
 * from the dimension's type. Each call reads the dimension reference from getDynamic()'s record
 * and reloads the full dimension from the psa_dimension cache, so key, field name, display name
 * and type all come from that dimension. getRefProps supplies the display properties for reference
 * fields, and getBaseEntityNumber supplies the target entity. createField builds the field once
 * and keeps it in the instance, but re-applies the must-input rule from necessitydim on every
 * call.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.designer.meta.ColumnProp;
import kd.fi.psa.business.base.designer.meta.MetaUtil;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.data.BusinessDynamic;

public class IndexModelDimensionProp extends BusinessDynamic implements ColumnProp {

	private static final long serialVersionUID = 1302235121505312720L;

	/**
	 * 列属性值
	 */
	private Field<?> field;

	/**
	 * Private so that instances are only made through create.
	 */
	private IndexModelDimensionProp(DynamicObject dynamic) {
		super(dynamic);
	}

	public static IndexModelDimensionProp create(DynamicObject dynamicObject) {
		return new IndexModelDimensionProp(dynamicObject);
	}

	/**
	 * @return 维度
	 */
	public DynamicObject getDimension() {
		// Only the primary key of the referenced dimension is used; the full record is reloaded
		// from the cache so that fields absent from the reference, such as dimensiontype, are
		// available.
		Object pkValue = getDynamic().getDynamicObject("dimension").getPkValue();
		return BusinessDataServiceHelper.loadSingleFromCache(pkValue,"psa_dimension");
	}

	/**
	 * @return 维度类型
	 */
	public FAFDimensionTypeEnum getDimensiontype() {
        // A dimension missing from the cache gives a null type; otherwise the stored dimensiontype
        // code is mapped through FAFDimensionTypeEnum.getEnum.
        if(getDimension() == null){
            return null;
        }
		return FAFDimensionTypeEnum.getEnum(getDimension().getString("dimensiontype"));
	}

	public String getBaseEntityNumber() {
		FAFDimensionTypeEnum dimensionTypeEnum = this.getDimensiontype();
		// DATABASE dimensions name their own source entity through dimensionsource_id, while
		// assistant-data and period dimensions use fixed entity numbers. Every other type returns
		// null, which getRefProps treats as having no base entity.
		switch (dimensionTypeEnum) {
		case DATABASE:
			return getDimension().getString("dimensionsource_id");
		case ASSISTANTDATA:
			return "bos_assistantdata_detail";
		case PERIOD:
			return "psa_analysisperiod";
			default:
		}
		return null;
	}

	public Long getAssistanttype() {
		return getDimension().getLong("assistantsource_id");
	}

	/**
	 * @return 列数据显示字段，需要多个时使用逗号分隔
	 */
	public List<RefProp> getRefProps() {
		String fieldNumberTag = this.getDynamic().getString("fieldnumber");
		if (StringUtils.isNotBlank(fieldNumberTag)) {
			// An explicit list wins: "number,name" yields two RefProps, "number" and "name". Only
			// the outer whitespace is trimmed, so spaces around inner commas stay in the property
			// names.
			return Arrays.stream(fieldNumberTag.trim().split(",")).map(RefProp::new).collect(Collectors.toList());
		}
		String baseEntityNumber = this.getBaseEntityNumber();
		if(baseEntityNumber != null){
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityNumber);
			// Only basedata entities expose a name property; any other entity type, or a null
			// entity number, falls through to an empty list.
			if (dataEntityType instanceof BasedataEntityType) {
				return Collections.singletonList(new RefProp(((BasedataEntityType) dataEntityType).getNameProperty()));
			}
		}
		return Collections.emptyList();
	}

	/**
	 * @return 维度枚举选项
	 */
	private List<ComboItem> getComboItemList() {
		DynamicObjectCollection collection = this.getDimension().getDynamicObjectCollection("entryentityenums");
		List<ComboItem> comboItems = new ArrayList<>(collection.size());
		for (int i = 0; i < collection.size(); i++) {
			DynamicObject dynamic = collection.get(i);
			// The row index becomes the item's sequence, so combo items keep the order of the
			// entryentityenums rows.
			comboItems.add(new ComboItem(i, new LocaleString(dynamic.getString("title")), dynamic.getString("value")));
		}
		return comboItems;
	}

	@Override
	public String getKey() {
		return this.getDimension().getString("number");
	}

	@Override
	public String getFieldName() {
		// A dimension numbered D01 gets field name fD01.
		return String.format("f%s", this.getKey());
	}

	@Override
	public LocaleString getDisplayName() {
		return MetaUtil.toLocaleString(this.getDimension().getLocaleString("name"));
	}

	@Override
	public Field<?> createField() {
		/*
		 * 列属性值非常量，需要使用缓存
		 */
		if (this.field == null) {
			FAFDimensionTypeEnum dimensiontype = getDimensiontype();
			// An unsupported type, including a null one, falls through every branch to the
			// exception below.
			if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensiontype)) {//源于辅助资料，使用辅助资料字段
				AssistantField field = new AssistantField();
				field.setKey(this.getKey());
				field.setFieldName(this.getFieldName());
				field.setDisplayProp("name");
				field.setName(this.getDisplayName());
				// The assistant type id is the dimension's assistantsource_id, converted to text.
				field.setAsstTypeId(String.valueOf(this.getAssistanttype()));
				// 辅助资料默认显示字段
				field.getRefProps().addAll(this.getRefProps());
				this.field = field;
			} else if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {//源于基础资料数据，实体字段
				BasedataField field = new BasedataField();
				field.setKey(this.getKey());
				field.setFieldName(this.getFieldName());
				field.setName(this.getDisplayName());
				field.setDisplayProp("name");
				// The base entity id is resolved from the entity number given by
				// getBaseEntityNumber, looked up in the Entity category.
				field.setBaseEntityId(MetadataDao.getIdByNumber(this.getBaseEntityNumber(), MetaCategory.Entity));
				field.getRefProps().addAll(this.getRefProps());
				this.field = field;
			} else if (FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)) {//源于枚举，枚举字段
				ComboField field = new ComboField();
				field.setKey(this.getKey());
				field.setFieldName(this.getFieldName());
				field.setName(this.getDisplayName());
				field.setItems(this.getComboItemList());
				this.field = field;
			} else if (FAFDimensionTypeEnum.OTHER.eq(dimensiontype)) {//源于描述文本，文本字段
				TextField field = new TextField();
				field.setKey(this.getKey());
				field.setFieldName(this.getFieldName());
				field.setName(this.getDisplayName());
				// 辅助属性长度最大字符串长度(字符型、其它型长度最大255)
				field.setMaxLength(255);
				this.field = field;
			} else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {// 日期型
				DateTimeField field = new DateTimeField();
				field.setKey(this.getKey());
				field.setFieldName(this.getFieldName());
				field.setName(this.getDisplayName());
				// Date dimensions are always mandatory, whatever necessitydim holds.
				field.setMustInput(true);
				this.field = field;
			} else {
				throw new KDBizException("not support this type dimension.");
			}
		}

		// This runs outside the cache check, so every call re-applies it; any recognised necessity
		// code makes the field mandatory, and nothing here clears the flag.
		if(DimensionNecessityEnum.getEnum(this.getDynamic().getString("necessitydim"))!=null) {
			this.field.setMustInput(true);
		}
		return this.field;
	}

	/**
	 * @return 是否组织维度
	 */
	public boolean isOrg() {
		// Objects.equals makes a missing necessitydim value simply false.
		return Objects.equals(DimensionNecessityEnum.ORG.getCode(), this.getDynamic().getString("necessitydim"));
	}

	/**
	 * @return 是否期间维度
	 */
	public boolean isPeriod() {
		return Objects.equals(DimensionNecessityEnum.PERIOD.getCode(), this.getDynamic().getString("necessitydim"));
	}

}
