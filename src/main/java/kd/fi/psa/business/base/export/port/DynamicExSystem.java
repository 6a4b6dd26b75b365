/*
 * Exports a single analysis system selected by its id and imports it. The other handlers use it to
 * resolve their system fields.
 */
package kd.fi.psa.business.base.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.export.DynamicExImport;

/**
 * 分析体系
 *
 */
public class DynamicExSystem extends DynamicExImport {

	public DynamicExSystem() {
		super();
	}

	public DynamicExSystem(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "system:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("分析体系", "DynamicExSystem_0", "fi-psa-business", new Object[0]);
	}

	@Override
	public String getEntityName() {
		return "psa_anasystemsetting";
	}

	@Override
	protected String getSelect() {
		// getSelect and validDynamic here only delegate to the base class.
		return super.getSelect();
	}
	
	@Override
	public QFilter getQFilter() {
		// Matches the record whose id equals the primary key value this instance holds.
		return new QFilter("id", "=", this.getPkvalue());
	}


	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		return super.validDynamic(importDyn);
	}

}
