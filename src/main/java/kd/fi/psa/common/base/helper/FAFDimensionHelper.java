/*
 * Reads the settings of an analysis system's dimensions: getValueMapItems gives the items of an
 * enumeration dimension (value and title of each row of its entryentityenums), in row order.
 */
package kd.fi.psa.common.base.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class FAFDimensionHelper {
    public static List<ValueMapItem> getValueMapItems(DynamicObject dimension) {
        List<ValueMapItem> items = new ArrayList<>();
        for (DynamicObject row : dimension.getDynamicObjectCollection("entryentityenums")) {
            items.add(new ValueMapItem("", row.getString("value"), new LocaleString(row.getString("title"))));
        }
        return items;
    }
}
