/*
 * Turns one row of model data into per-dimension values and uses them in two ways: as an array of
 * equality filters, one per dimension, for finding matching rows in another table, and as a
 * comma-joined key string. Both walk the model's dimension map in its iteration order. Both read
 * each value through parseDimValue, so blank values are normalized the same way in both outputs.
 */
package kd.fi.psa.business.base.dataquery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.base.model.anasystem.Dimension;

public class DimensionValueParser {

	private static final Log logger = LogFactory.getLog(DimensionValueParser.class);

	private static final String DELIMITER = ",";

	private AnalysisModelDimension analysisModelDimension;

	public DimensionValueParser(AnalysisModelDimension analysisModelDimension) {
		this.analysisModelDimension = analysisModelDimension;
	}

	/**
	 *  构建维度的过滤条件
	 */
	public QFilter[] buildDimQFilter(DynamicObject modelData) {
		if (modelData == null) {
			return null;
		}
		LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
		List<QFilter> qFilterList = new ArrayList<>(dimensionMap.size());
		for (Dimension dimension : dimensionMap.values()) {
			String dimNum = dimension.getNumber();
			Object dimValue = parseDimValue(modelData, dimension);
			// parseDimValue turns a missing Long id of a database-type dimension into 0L, so a
			// zero here must match rows stored with either null or 0. For example, an empty org_id
			// yields org IS NULL OR org = 0.
			if (dimension.getDimensionType().isDataBaseType() && dimValue instanceof Long && (Long) dimValue == 0) {
				qFilterList.add(QFilter.isNull(dimNum).or(new QFilter(dimNum, "=", 0L)));
			}else {
				qFilterList.add(new QFilter(dimNum, "=", dimValue));
			}
		}
		return qFilterList.toArray(new QFilter[0]);
	}

	/**
	 * 构建维度的组合(以逗号分隔形成字符串)
	 */
	public String buildDimValueKey(DynamicObject modelData) {
		if (modelData == null) {
			throw new KDBizException("modelData must not be null");
		}
		LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
		List<String> fieldValues = new ArrayList<>(dimensionMap.size());
		for (Dimension dimension : dimensionMap.values()) {
			// 获取dynamicObject中维度的指保存在String中
			// 判断值是否为空，空则根据字段类型，给默认值
			// 字符型给空
			Object dimValue = parseDimValue(modelData, dimension);
			// Only reached for types that parseDimValue leaves untouched, such as a database-type
			// dimension whose data type is not Long. String blanks have already become a single
			// space.
			if (dimValue == null) {
				dimValue = "";
			}
			fieldValues.add(dimValue.toString());
		}

		return String.join(DELIMITER, fieldValues);
	}

	/**
	 * Database-type dimensions are read from the "<number>_id" property rather than from the
	 * number itself. A null or empty string becomes a single space and a null Long id becomes 0L.
	 * Any other null passes through unchanged.
	 */
	private Object parseDimValue(DynamicObject modelData, Dimension dimension) {
		String dimNum = dimension.getNumber();
		Object dimValue = null;
		if (dimension.getDimensionType().isDataBaseType()) {
			dimValue = modelData.get(dimNum + "_id");
		} else {
			dimValue = modelData.get(dimNum);
		}
		if (DataType.StringType == dimension.getDataType()) {
			if (dimValue == null || "".equals(dimValue)) {
				dimValue = " ";
			}
		} else if (dimension.getDimensionType().isDataBaseType()) {
			if (DataType.LongType == dimension.getDataType() && dimValue == null) {
				dimValue = 0L;
			}
		}
		return dimValue;
	}
}
