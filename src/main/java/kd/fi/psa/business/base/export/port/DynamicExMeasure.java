/*
 * Exports the measures of one analysis system, ordered by measure type, and imports them,
 * resolving references to the system, the dimensions and other measures.
 */
package kd.fi.psa.business.base.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.export.DynamicExImport;

/**
 * 度量
 *
 */
public class DynamicExMeasure extends DynamicExImport {

	public DynamicExMeasure() {
		super();
	}

	public DynamicExMeasure(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "measure:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("度量", "DynamicExMeasure_0", "fi-psa-business", new Object[0]);
	}

	@Override
	public String getEntityName() {
		return "psa_measure";
	}

	@Override
	public QFilter getQFilter() {
		// Selects measures whose system field equals the primary key value.
		return new QFilter("system", "=", this.getPkvalue());
	}

	@Override
	public String orderBy() {
		return "measuretype asc";
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		ref.put("system", new DynamicExSystem());
		// Registers this same instance for the measure field, so a measure that points to another
		// measure is resolved by this handler.
		ref.put("measure", this);
		ref.put("dimension", new DynamicExDimension());
	}
}
