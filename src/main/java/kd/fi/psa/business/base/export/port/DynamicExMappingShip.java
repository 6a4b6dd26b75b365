/*
 * Exports the mapping relationships of one analysis system and imports them, resolving their
 * system and their source and target dimensions through the matching handlers.
 */
package kd.fi.psa.business.base.export.port;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.export.DynamicExImport;

/**
 * 映射关系
 *
 */
public class DynamicExMappingShip extends DynamicExImport {
	public DynamicExMappingShip() {
		super();
	}

	public DynamicExMappingShip(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "mappingrelationship:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("映射关系", "DynamicExMappingShip_0", "fi-psa-business", new Object[0]);
	}

	@Override
	public String getEntityName() {
		return "psa_mappingrelationship";
	}
	
	@Override
	protected void fillExcludeProperties(Set<String> excludeSet) {
		super.fillExcludeProperties(excludeSet);
		// Leaves the entryentity collection out of the exported properties, on top of what the
		// base class excludes.
		excludeSet.add("entryentity");
	}

	@Override
	public QFilter getQFilter() {
		// Selects relationships whose anasystem field equals the primary key value.
		return new QFilter("anasystem", "=", this.getPkvalue());
	}

	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		ref.put("anasystem", new DynamicExSystem());
		// Source and target dimensions each get their own DynamicExDimension instance.
		ref.put("sourcedim", new DynamicExDimension());
		ref.put("targetdim", new DynamicExDimension());
	}


}
