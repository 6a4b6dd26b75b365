/*
 * Exports the dimensions belonging to one analysis system and imports them, resolving each
 * dimension's system field through the system handler.
 */
package kd.fi.psa.business.base.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.export.DynamicExImport;

/**
 * 维度
 *
 */
public class DynamicExDimension extends DynamicExImport {
	public DynamicExDimension() {
		super();
	}

	public DynamicExDimension(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "dimension:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("维度", "DynamicExDimension_0", "fi-psa-business", new Object[0]);
	}

	@Override
	public String getEntityName() {
		return "psa_dimension";
	}

	@Override
	public QFilter getQFilter() {
		// Selects dimensions whose system field equals the primary key value this instance was
		// built with.
		return new QFilter("system", "=", this.getPkvalue());
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		// The system field of an imported dimension is matched through a DynamicExSystem instance.
		ref.put("system", new DynamicExSystem());
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		// Both validDynamic overrides only delegate to the base class and change nothing.
		return super.validDynamic(importDyn);
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
		return super.validDynamic(importDyn, newDynamic);
	}
}
