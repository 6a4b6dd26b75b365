/*
 * Exports the data sources used by a model's fetch schemas. On import it checks that the target
 * system already has matching data sources, instead of creating them. loadData finds the data
 * source ids through psa_syncdataschema rows whose model equals the primary key value, then builds
 * a map from number to a type$entity signature. parseImport builds the same signature for the
 * local records with the imported numbers and rejects the file on the first missing or differing
 * entry. The local records are registered through putDynamic only after every entry passes.
 */
package kd.fi.psa.business.base.export.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.export.DynamicExImport;
import kd.fi.psa.business.base.export.IDataExImport;

/**
 * 数据源
 *
 */
public class DynamicExDatasource extends DynamicExImport {

	public DynamicExDatasource() {
		super();
	}

	public DynamicExDatasource(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
		super(maps, pkvalue, false);
	}

	@Override
	public String getKey() {
		return "datasource:";
	}

	@Override
	public String getTip() {
		return ResManager.loadKDString("数据源","DynamicExDatasource_0", "fi-psa-business", new Object[0]);
	}

	@Override
	public String getEntityName() {
		return "psa_datasourceconfig";
	}



	@Override
	protected String getSelect() {
		return "id,number,name,datasource_type,entity_number";
	}



	@Override
	public QFilter getQFilter() {
		// loadData here selects its rows on its own and does not use this filter.
		return null;
	}

	@Override
	public Object loadData() {
		QFilter qFilter = new QFilter("model", "=", this.getPkvalue());
		List<Object> idList = new ArrayList<>(4);
		try (DataSet ds = QueryServiceHelper.queryDataSet("FAFDynamicExImport.load_syncschema", "psa_syncdataschema",
				"datasource", qFilter.toArray(), null, 100)) {
			for (Row row : ds) {
				// Column 0 is the only selected field, datasource.
				idList.add(row.get(0));
			}
		}
		Map<String, String> map = new HashMap<>();
		QFilter qfilter = new QFilter("id", "in", idList);
		try (DataSet ds = QueryServiceHelper.queryDataSet("FAFDynamicExImport.load_datasource", this.getEntityName(),
				this.getSelectProperties(), qfilter.toArray(), null, 100)) {
			for (Row row : ds) {
				// A missing entity becomes empty text, so type 1 with no entity gives 1$, the same
				// form parseImport builds for comparison.
				map.put(row.getString("number"), row.getString("datasource_type") + "$" + (row.getString("entity_number") == null ? "" : row.getString("entity_number")));
			}
		}
		return map;
	}

	/** 具体解析及导入 */
	@Override
	public void parseImport(String dynbase64) {
		Map<String, String> map = (Map<String, String>) IDataExImport.deSerializeFromBase64(dynbase64);
		Map<String, String> mapCurr = new LinkedHashMap<>(map.size());
		Set<String> numberset = map.keySet();
		QFilter qfilter = new QFilter("number", "in", numberset);
		DynamicObject[] dyns = BusinessDataServiceHelper.load(this.getEntityName(), this.getSelectProperties(),
				qfilter.toArray(), null);
		for (DynamicObject dyna : dyns) {
			// Reads the number of the referenced entity record to build the signature.
			String entity_number = dyna.getString("entity_number.number");
			mapCurr.put(dyna.getString("number"), dyna.getString("datasource_type") + "$" + (entity_number == null ? "" : entity_number));
		}
		logger.info("import datasource:" + map);
		logger.info("current sys datasource:" + mapCurr);
		Set<Map.Entry<String, String>> entries = map.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			if (!mapCurr.containsKey(entry.getKey())) {
				throw new KDBizException(String.format(ResManager.loadKDString("当前系统中找不到该数据源（编号： %1$s ），请检查数据源配置。",
						"DynamicExDatasource_1", "fi-psa-business", new Object[0]), entry.getKey()));
			}
			// Compares the whole type$entity signature, so a change in either part fails.
			if (!StringUtils.equals(entry.getValue(), mapCurr.get(entry.getKey()))) {
				throw new KDBizException(String.format(ResManager.loadKDString("数据源（编号：%1$s ）中“实体类型”和“实体”与原系统不一致，请检查数据源配置。",
						"DynamicExDatasource_2", "fi-psa-business", new Object[0]), entry.getKey()));
			}
		}
		// Reached only when no entry failed, so a rejected file registers nothing.
		for (DynamicObject dyna : dyns) {
			this.putDynamic(dyna);
		}
	}

}
