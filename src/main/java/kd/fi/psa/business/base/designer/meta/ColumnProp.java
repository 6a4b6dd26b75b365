/*
 * One data column of a designed model table: its key, its column name, its caption and the field
 * that holds it. Columns are laid out by their index, lowest first.
 */
package kd.fi.psa.business.base.designer.meta;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public interface ColumnProp {
    String getKey();

    String getFieldName();

    LocaleString getDisplayName();

    Field<?> createField();

    default int getIndex() {
        return 0;
    }
}
