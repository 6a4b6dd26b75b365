/*
 * Lists, for the shared dynMaps and pkvalue, the export/import handlers that make up one analysis
 * system: data source, system, dimension, measure, mapping, model, schema, and the BCM and EPM
 * dimension and measure mappings. Both the exporter and the import parser subclass this, so they
 * see the same handler list in the same order. The order is the on-disk contract, because the
 * parser gives line i of a file to handler i.
 */
package kd.fi.psa.business.base.export.sys;

import java.util.List;

import kd.fi.psa.business.base.export.DynamicExImport;
import kd.fi.psa.business.base.export.DynamicExImportProcessor;
import kd.fi.psa.business.base.export.port.DynamicExDatasource;
import kd.fi.psa.business.base.export.port.DynamicExDimension;
import kd.fi.psa.business.base.export.port.DynamicExMappingShip;
import kd.fi.psa.business.base.export.port.DynamicExMeasure;
import kd.fi.psa.business.base.export.port.DynamicExModel;
import kd.fi.psa.business.base.export.port.DynamicExSchema;
import kd.fi.psa.business.base.export.port.DynamicExSystem;
import kd.fi.psa.business.base.export.port.DynamicExmappingBCMdimension;
import kd.fi.psa.business.base.export.port.DynamicExmappingBCMmeasure;
import kd.fi.psa.business.base.export.port.DynamicExmappingEPMdimension;
import kd.fi.psa.business.base.export.port.DynamicExmappingEPMmeasure;

public class AnalysisSystemExImportProcessor extends DynamicExImportProcessor {

    public AnalysisSystemExImportProcessor(Object pkvalue) {
        super(pkvalue);
    }

    @Override
    protected void setExImportList(List<DynamicExImport> list) {
        // Keep this order stable and add new handlers only at the end; inserting one elsewhere
        // would feed existing files' lines to the wrong handlers.
        list.add(new DynamicExDatasource(dynMaps, pkvalue));
        list.add(new DynamicExSystem(dynMaps, pkvalue));
        list.add(new DynamicExDimension(dynMaps, pkvalue));
        list.add(new DynamicExMeasure(dynMaps, pkvalue));
        list.add(new DynamicExMappingShip(dynMaps, pkvalue));
        list.add(new DynamicExModel(dynMaps, pkvalue));
        list.add(new DynamicExSchema(dynMaps, pkvalue));
        list.add(new DynamicExmappingBCMdimension(dynMaps, pkvalue));
        list.add(new DynamicExmappingBCMmeasure(dynMaps, pkvalue));
        list.add(new DynamicExmappingEPMdimension(dynMaps, pkvalue));
        list.add(new DynamicExmappingEPMmeasure(dynMaps, pkvalue));
    }

}
