/*
 * The handlers of one export or import run. They share the map of records each handler has
 * imported (by handler key, then by number) and the pk of the exported or imported record;
 * setExImportList, called by the constructor, lists them in the order of the file's lines.
 */
package kd.fi.psa.business.base.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class DynamicExImportProcessor {

    protected final Map<String, Map<Object, DynamicObject>> dynMaps = new HashMap<>();

    protected final Object pkvalue;

    protected final List<DynamicExImport> exImportList = new ArrayList<>();

    public DynamicExImportProcessor(Object pkvalue) {
        this.pkvalue = pkvalue;
        setExImportList(exImportList);
    }

    protected abstract void setExImportList(List<DynamicExImport> list);
}
