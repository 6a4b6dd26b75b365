/*
 * Exports the fetch schemas of a model and imports them, resolving references to the system,
 * analysis model, dimensions, measures, mapping relationships and data sources. An imported schema
 * is kept only when its data source is already known to the import.
 */
package kd.fi.psa.business.base.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.export.DynamicExImport;

/**
 * 取数方案
 *
 */
public class DynamicExSchema extends DynamicExImport {

	public DynamicExSchema() {
		super();
	}

	public DynamicExSchema(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "schema:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("取数方案", "DynamicExSchema_0", "fi-psa-business", new Object[0]);
	}

	@Override
	public String getEntityName() {
		return "psa_syncdataschema";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("model", "=", this.getPkvalue());
	}


	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		// The model field is resolved as an analysis system, through DynamicExSystem.
		ref.put("model", new DynamicExSystem());
		ref.put("analysismodel", new DynamicExModel());
		ref.put("dimension", new DynamicExDimension());
		ref.put("measure", new DynamicExMeasure());
		ref.put("mappingrelationship", new DynamicExMappingShip());
		ref.put("datasource", new DynamicExDatasource());
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		// Does not call the base validation. The schema is returned unchanged when its data source
		// number is a key in the map held under the data source handler's key. Otherwise it
		// returns null, which also covers a schema with no data source. This expects dynaMaps to
		// already hold an entry under that key.
		DynamicObject val = importDyn.getDynamicObject("datasource");
		DynamicExImport ref = (DynamicExImport) this.getRef().get("datasource");
		if (val != null && ref != null) {
			Map<Object, DynamicObject> objectMap = this.dynaMaps.get(ref.getKey());
			boolean containsKey = objectMap.containsKey(val.getString("number"));
			if (containsKey) {
				return importDyn;
			}
		}
		return null;
	}
}
