/*
 * The column of one dimension of an analysis model (a dimension_entry row), laid out as the index
 * model's dimension column is: the field type follows the dimension's type, the key is the
 * dimension's number and the column "f" + number. A necessary dimension (necessity_dim: org, period
 * or account) must be filled. Dimension columns come before the measures.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.fi.psa.common.base.model.anasystem.Dimension;
import kd.fi.psa.common.data.BusinessDynamic;

/**
 * Wraps one dimension_entry row as a column of a designed model table. Key, column name, caption
 * and field are all read from the dimension the row references, which getDimension reloads on each
 * call.
 */
public class DimensionProp extends BusinessDynamic implements ColumnProp {

    private static final long serialVersionUID = 1L;

    private DimensionProp(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * dataBaseTypeCode is not read here, so every database type gets the same column.
     */
    public static ColumnProp create(DynamicObject dimensionEntryRow, String dataBaseTypeCode) {
        return new DimensionProp(dimensionEntryRow);
    }

    /**
     * The referenced dimension, loaded whole.
     */
    public DynamicObject getDimension() {
        // Only the pk of the row's dimension reference is used; the whole psa_dimension record is
        // then loaded from the cache by that pk.
        Object pkValue = getDynamic().getDynamicObject("dimension").getPkValue();
        return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "psa_dimension");
    }

    public String getBaseEntityNumber() {
        return new Dimension(getDimension()).getSrcEntityNum();
    }

    @Override
    public String getKey() {
        return getDimension().getString("number");
    }

    @Override
    public String getFieldName() {
        // A dimension numbered "customer" gives the column name "fcustomer".
        return String.format("f%s", getKey());
    }

    @Override
    public LocaleString getDisplayName() {
        return MetaUtil.toLocaleString(getDimension().getLocaleString("name"));
    }

    @Override
    public Field<?> createField() {
        DynamicObject dimension = getDimension();
        String type = dimension.getString("dimensiontype");
        Field<?> field;
        // The dimension type picks the field kind: assistant data, base data, an enum combo, free
        // text of up to 255 characters, or a date. Base data is matched with eqScene and the
        // others with eq. Any other type throws KDBizException, so no column is made for it.
        if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(type)) {
            AssistantField assistant = new AssistantField();
            assistant.setDisplayProp("name");
            // The assistant type is the id of the dimension's assistantsource, as text.
            assistant.setAsstTypeId(String.valueOf(dimension.getLong("assistantsource_id")));
            assistant.getRefProps().addAll(getRefProps());
            field = assistant;
        } else if (FAFDimensionTypeEnum.DATABASE.eqScene(type)) {
            BasedataField basedata = new BasedataField();
            basedata.setDisplayProp("name");
            // The source entity number that the Dimension model reports is turned into that
            // entity's metadata id.
            basedata.setBaseEntityId(MetadataDao.getIdByNumber(getBaseEntityNumber(), MetaCategory.Entity));
            basedata.getRefProps().addAll(getRefProps());
            field = basedata;
        } else if (FAFDimensionTypeEnum.DENUMS.eq(type)) {
            ComboField combo = new ComboField();
            combo.setItems(getComboItemList(dimension));
            field = combo;
        } else if (FAFDimensionTypeEnum.OTHER.eq(type)) {
            TextField text = new TextField();
            text.setMaxLength(255);
            field = text;
        } else if (FAFDimensionTypeEnum.DATE.eq(type)) {
            DateTimeField date = new DateTimeField();
            // A date column is always required, whatever the necessity setting.
            date.setMustInput(true);
            field = date;
        } else {
            throw new KDBizException("not support this type dimension.");
        }
        // Key, column name and caption are set after the type branch, so every field kind gets the
        // same ones.
        field.setKey(getKey());
        field.setFieldName(getFieldName());
        field.setName(getDisplayName());
        // Any necessity_dim value that DimensionNecessityEnum recognises makes the column
        // required. An unrecognised value leaves the field as the type branch set it.
        if (DimensionNecessityEnum.getEnum(getDynamic().getString("necessity_dim")) != null) {
            field.setMustInput(true);
        }
        return field;
    }

    /**
     * The name of the referenced record is shown with the column.
     */
    private List<RefProp> getRefProps() {
        // The list is empty when the dimension names no source entity or that entity is not base
        // data; the field then carries no name property.
        String baseEntityNumber = getBaseEntityNumber();
        if (baseEntityNumber != null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityNumber);
            if (type instanceof BasedataEntityType) {
                return Collections.singletonList(new RefProp(((BasedataEntityType) type).getNameProperty()));
            }
        }
        return Collections.emptyList();
    }

    private static List<ComboItem> getComboItemList(DynamicObject dimension) {
        DynamicObjectCollection collection = dimension.getDynamicObjectCollection("entryentityenums");
        List<ComboItem> items = new ArrayList<>(collection.size());
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject row = collection.get(i);
            // Each combo item takes its row position as its index, so the items keep the order of
            // the entryentityenums rows. For example, rows (A, "1") and (B, "2") become items 0
            // and 1.
            items.add(new ComboItem(i, new LocaleString(row.getString("title")), row.getString("value")));
        }
        return items;
    }
}
