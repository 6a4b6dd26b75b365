/*
 * Exports the analysis models of one analysis system and imports them, resolving system, measure
 * and dimension references and clearing generated table details before validation.
 */
package kd.fi.psa.business.base.export.port;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.export.DynamicExImport;

/**
 * 分析模型
 *
 */
public class DynamicExModel extends DynamicExImport {

	public DynamicExModel() {
		super();
	}

	public DynamicExModel(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue);
	}

	@Override
	public String getKey() {
		return "model:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("分析模型", "DynamicExModel_0", "fi-psa-business", new Object[0]);
	}

	@Override
	public String getEntityName() {
		return "psa_analysismodel";
	}

	@Override
	public QFilter getQFilter() {
		return new QFilter("analysis_system", "=", this.getPkvalue());
	}


	@Override
	protected void fillRef(Map<String, DynamicExImport> ref) {
		ref.put("analysis_system", new DynamicExSystem());
		ref.put("measure", new DynamicExMeasure());
		ref.put("dimension", new DynamicExDimension());
	}

	@Override
	protected DynamicObject validDynamic(DynamicObject importDyn) {
		// Blanks the table number and name fields for the base, ck and view tables and sets the
		// version to 1, so an imported model keeps none of the source system's values for them.
		// The base validation then runs on the changed object.
		importDyn.set("tablenumber", "");
		importDyn.set("tablenumberck", "");
		importDyn.set("tablename", "");
		importDyn.set("tablenameck", "");
		importDyn.set("tablenumberview", "");
		importDyn.set("tablenameview", "");
		importDyn.set("version", "1");
		return super.validDynamic(importDyn);
	}

	@Override
	public void afterExcueteSave(boolean success, DynamicObject value) {
	}
}
