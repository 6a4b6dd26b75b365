/*
 * Buckets the outstanding loan balances of non-internal creditors into maturity bands, and serves
 * them both as an organisation tree report and as a flat chart series. Each due date becomes a day
 * count from today and is matched against the OverdueCategory rules. The index of the first
 * matching rule picks a key in columns or a slot in amounts, so the category order must line up
 * with those six columns. For the tree report, buildMap and groupHandler fill per-row maps,
 * dataHandler rolls child totals into parents, and getValues flattens the maps in getColumnKeys
 * order. Clicking a band cell narrows the drill-down query to that band, using date bounds around
 * the report end date.
 */
package kd.fi.psa.business.anls.strategy.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.fi.psa.business.anls.strategy.DebtAnlsSeriviceHelper;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;
import kd.fi.psa.common.enums.OverdueCategory;
import kd.fi.psa.common.util.DateUtils;

/**
 * 期限分布
 */
public class FinancingScaleOverdueDistribution extends AnlsModelCommonHandler {
	
	/**
	 * Column keys indexed by the position that getOverdueRuleIndex returns; position 0 holds
	 * balances that are already overdue.
	 */
	private static final String[] columns = new String[]{"overdue", "overdue_1m", "overdue_3m", "overdue_1y", "overdue_2y", "overdue_3y"};

	public FinancingScaleOverdueDistribution(AnlsCommonTypeEnum anlsCommonTypeEnum) {
		this.anlsCommonTypeEnum = anlsCommonTypeEnum;
	}

	@Override
	String getModelNumber() {
		return "debt_analysis";
	}

	@Override
	Map<String, Object> buildMap(Row next, Map<String, Object> paramMap) {
		Map<String, Object> mapItem = new HashMap<>(16);
		String orgId = next.getString("rowid");
		mapItem.put("rowid", orgId);
		// rowid must be a numeric string, since it is parsed into the organisation id here.
		mapItem.put("list_org", Long.valueOf(orgId));

		Date dueDate = next.getDate("duedate");
		// 待还款余额
		BigDecimal notRepayAmount = next.getBigDecimal("notrepayamount");
		notRepayAmount = DebtAnlsSeriviceHelper.amountUnitConversion(paramMap, notRepayAmount);

		// 根据到期日 取得到期日对应期限 在columns 索引
		int index = getOverdueRuleIndex(dueDate);
		// A null due date, or one matching no rule, gives -1. The map then carries only the
		// organisation keys and adds nothing to any band or to overdue_total.
		if (index != -1) {
			mapItem.put(columns[index], notRepayAmount);
			mapItem.put("overdue_total", notRepayAmount);
		}
		return mapItem;
	}

	@Override
	void dataHandler(TreeNode pNode, Map<String, Object> parent, Map<String, Object> cur) {
		// 父节点尚无组织信息时，用树节点补全
		if(!parent.containsKey("list_org")){
			// A parent first reached through the tree takes its ids from the node and gets pid
			// "0", which marks it as a root row.
			parent.put("list_org", Long.parseLong(pNode.getId()));
			parent.put("rowid", pNode.getId());
			parent.put("pid", "0");
		}
		// Links the child to its parent row so the tree report can nest it.
		cur.put("pid", parent.get("rowid"));
		parent.put("isgroupnode", true);
		// Every key starting with overdue, including overdue_total, is added into the parent.
		// Values pass through toString, so Number and String entries both parse; for example, a
		// parent at 200 plus a child at 50 stores 250.
		cur.entrySet().stream().filter(entry -> entry.getKey().startsWith("overdue")).forEach(entry -> {
			String key = entry.getKey();
			BigDecimal childValue = new BigDecimal(entry.getValue().toString());
			BigDecimal parentValue;
			if(parent.containsKey(key)){
				parentValue = new BigDecimal(parent.get(key).toString());
			}else{
				parentValue = BigDecimal.ZERO;
			}
			parent.put(key, parentValue.add(childValue));
		});
	}

	@Override
	void groupHandler(Row next, Map<String, Object> map, Map<String, Object> paramMap) {
		Date dueDate = next.getDate("duedate");
		// 待还款余额
		BigDecimal notRepayAmount = next.getBigDecimal("notrepayamount");
		notRepayAmount = DebtAnlsSeriviceHelper.amountUnitConversion(paramMap, notRepayAmount);
		// 根据到期日 取得到期日对应期限 在columns 索引
		int index = getOverdueRuleIndex(dueDate);
		if (index != -1) {
			// Accumulates into the existing map: a second row of 30 in a band already at 70 stores
			// 100, and overdue_total rises by the same 30.
			BigDecimal amount = notRepayAmount.add(map.containsKey(columns[index]) ? new BigDecimal(map.get(columns[index]).toString()) : BigDecimal.ZERO);
			map.put(columns[index], amount);
			map.put("overdue_total", notRepayAmount.add(map.containsKey("overdue_total") ? new BigDecimal(map.get("overdue_total").toString()) : BigDecimal.ZERO));
		}
	}

	/**
	 * 报表返回的列key
	 */
	@Override
	String[] getColumnKeys() {
		return new String[] { "list_org", "pid", "rowid", "isgroupnode",
				"overdue", "overdue_1m", "overdue_3m", "overdue_1y", "overdue_2y", "overdue_3y", "overdue_total"};
	}

	/**
	 * 报表返回列对应的值类型
	 */
	@Override
	DataType[] getColumnTypes() {
		// Eleven types, position for position with getColumnKeys: three ids as Long, the group
		// flag as Boolean and seven amounts as BigDecimal.
		return new DataType[] { DataType.LongType, DataType.LongType, DataType.LongType, DataType.BooleanType,
				DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
				DataType.BigDecimalType};
	}

	@Override
	Collection<Object[]> getValues(ReportQueryParam reportQueryParam, Object o) {
		Collection<Object[]> returnValue = new ArrayList<>(16);
		final Map<String, Object> customParam = reportQueryParam.getCustomParam();
		// The org custom parameter is cast directly to Long, so it must hold a Long or null, as
		// stored by getFilterControlMap.
		Long orgId = (Long) customParam.get("org");
		String tableNum = getAnlsModelTableNumber();
		HashMap<String, Object> hashMap = new HashMap<>();
		// The query map carries only the organisation under bos_org; the full customParam is
		// passed to calculate separately.
		hashMap.put("bos_org", orgId);
		DataSet queryDataSet = DebtAnlsSeriviceHelper.queryLoanBillDataSetExcludeInnerUnit(hashMap, tableNum);
		String[] columnKeys = getColumnKeys();
		// Each value of the map returned by calculate becomes one report row, filled in
		// getColumnKeys order.
		Map<String, Map<String, Object>> calculate = calculate(queryDataSet, Collections.singletonList(orgId), customParam);
		for(Map<String, Object> map : calculate.values()){
			Object[] objects = new Object[columnKeys.length];
			for(int i = 0; i < columnKeys.length; i++){
				String key = columnKeys[i];
				// Rows without a parent get pid "0", the same root marker that dataHandler uses.
				if("pid".equals(key)){
					if(!map.containsKey("pid")){
						objects[i] = "0";
					}else{
						objects[i] = map.get(key).toString();
					}
				}else if("rowid".equals(key)){
					objects[i] = map.get(key).toString();
				}else if("isgroupnode".equals(key) && !map.containsKey("isgroupnode")){
					objects[i] = false;
				} else if(map.containsKey(key)){
					if(key.startsWith("overdue")){
						// Band amounts are normalised to BigDecimal, with null read as zero; keys
						// absent from the map stay null in the array.
						objects[i] = map.get(key) != null ? new BigDecimal(map.get(key).toString()) : BigDecimal.ZERO;
					}else{
						objects[i] = map.get(key);
					}
				}
			}
			returnValue.add(objects);
		}
		return returnValue;
	}

	@Override
	public Map<String, LocaleString> getColumns() {
		Map<String, LocaleString> map  = new HashMap<>(getColumnKeys().length);
		for(String columnKey : getColumnKeys()){
			// Only overdue_3y gets an explicit caption, 2年以上 (over two years); every other column
			// maps to null.
			if("overdue_3y".equals(columnKey)){
				map.put(columnKey, new LocaleString("2年以上"));
			}else{
				map.put(columnKey, null);
			}
		}
		return map;
	}

	/**
	 * 获取在提交查询时传递的自定义过滤参数信息
	 */
	@Override
	public Map<String, Object> getFilterControlMap(ReportShowParameter param) {
		Map<String, Object> returnMap = new HashMap<>(4);
		Map<String, Object> customParams = param.getCustomParams();
		Long orgId = null;
		if(customParams.containsKey("org")){
			// The org parameter arrives as a JSON list and only its first id is used; without an
			// org entry, null is stored.
			List<Object> orgIdList  = (List<Object>) SerializationUtils.fromJsonString(customParams.get("org").toString(), List.class);
			orgId = Long.valueOf(orgIdList.get(0).toString());
		}
		String amountUnit = null;
		if(customParams.containsKey("amountunit")){
			amountUnit = customParams.get("amountunit").toString();
		}
		returnMap.put("org", orgId);
		// The end date is always set to the current date.
		returnMap.put("enddate", AnlsDataServiceHelper.getCurrentShortDate());
		returnMap.put("amountunit", amountUnit);
		returnMap.put("type", anlsCommonTypeEnum.getValue());
		return returnMap;
	}

    @Override
    public List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<Object[]>();
		// Each entry holds key, caption, Qing field type and a false flag; the first entry is the
		// band name under key overdue and the second is the numeric balance under notrepayamount.
		field.add(new Object[] { "overdue", ResManager.loadKDString("期限分布", "", "fi-psa-business", new Object[0]),
				Integer.valueOf(QingFieldType.String.toNumber()), Boolean.valueOf(false) });
		field.add(new Object[] { "notrepayamount", ResManager.loadKDString("待还款余额", "", "fi-psa-business", new Object[0]),
				Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
        return field;
    }

    @Override
    public List<Object[]> buildData(List<Object[]> data, Map<String, Object> paramMap) {
    	DataSet dataSet = DebtAnlsSeriviceHelper.queryLoanBillDataSetExcludeInnerUnit(paramMap, getAnlsModelTableNumber());
    	// One running total per band, sized to the six columns and pre-filled with zero so that
    	// add never meets null.
    	BigDecimal[] amounts = new BigDecimal[6];
		Arrays.fill(amounts, BigDecimal.ZERO);

		try {
			for (Row row : dataSet) {
				Date dueDate = row.getDate("duedate");
				// 待还款余额
				BigDecimal notRepayAmount = row.getBigDecimal("notrepayamount");

				int index = getOverdueRuleIndex(dueDate);
				if (index != -1) {
					// Each balance is converted to the requested unit before summing, so the
					// totals are already in display units.
					amounts[index] = amounts[index].add(DebtAnlsSeriviceHelper.amountUnitConversion(paramMap, notRepayAmount));
				}
			}

			// Band names come from OverdueCategory in declaration order, pairing name i with
			// amounts[i]. Every band is emitted, even when its total is zero.
			String[] displayNames = Arrays.stream(OverdueCategory.values()).map(OverdueCategory::getName).toArray(String[]::new);
			for (int i = 0; i < displayNames.length; i++) {
				data.add(new Object[] { displayNames[i], amounts[i] });
			}
		} finally {
			IOUtils.closeAllQuietly(new AutoCloseable[] { dataSet });
		}
		return data;
    }

	/**
	 * 获取超链接列
	 */
	@Override
	public Set<String> getHyperLinkKey(){
		// Only the six band columns are hyperlinked; overdue_total and the id columns are not.
		return Sets.newHashSet("overdue", "overdue_1m", "overdue_3m", "overdue_1y", "overdue_2y", "overdue_3y");
	}

	@Override
	protected void addHyperLinkFilter(HyperLinkClickEvent hyperLinkClickEvent, ReportQueryParam param, IDataModel model) {
		String fieldName  = hyperLinkClickEvent.getFieldName();
		// Drill-down bounds are measured from the end date on the form model, whereas
		// getOverdueRuleIndex measures the report bands from today.
		Date endDate = (Date) model.getValue("enddate");
		List<QFilter> customFilter = param.getCustomFilter();
		// 融资时间小于等于报表日期
		customFilter.add( new QFilter("startintdate", "<=", endDate));
		// Drops bills whose creditor type is innerunit.
		customFilter.add( new QFilter("creditortype", "!=", "innerunit"));
		Date lowerBound = null;
		Date upperBound = null;
		// cal is reset to endDate before each lower bound is taken, because every add works on the
		// value left by the previous add.
		Calendar cal = Calendar.getInstance();
		cal.setTime(endDate);
		switch (fieldName){
			case "overdue" :{
				// <
				customFilter.add(new QFilter("duedate", "<", endDate));
				break;
			}
			case "overdue_1m":{
				// Bands are half-open, with the lower bound included and the upper bound excluded;
				// overdue_1m covers from endDate up to, but not including, endDate plus one month.
				cal.add(Calendar.MONTH, 1);
				upperBound = cal.getTime();
				// >= and <
				customFilter.add(new QFilter("duedate", ">=", endDate));
				customFilter.add(new QFilter("duedate", "<", upperBound));
				break;
			}
			case "overdue_3m":{
				// overdue_3m runs from endDate plus one month to endDate plus three months. The
				// later bands step the same way, to one year and then to two years.
				cal.add(Calendar.MONTH, 3);
				upperBound = cal.getTime();
				cal.setTime(endDate);
				cal.add(Calendar.MONTH, 1);
				lowerBound = cal.getTime();
				customFilter.add(new QFilter("duedate", ">=", lowerBound));
				customFilter.add(new QFilter("duedate", "<", upperBound));
				break;
			}
			case "overdue_1y":{
				cal.add(Calendar.YEAR, 1);
				upperBound = cal.getTime();
				cal.setTime(endDate);
				cal.add(Calendar.MONTH, 3);
				lowerBound = cal.getTime();
				customFilter.add(new QFilter("duedate", ">=", lowerBound));
				customFilter.add(new QFilter("duedate", "<", upperBound));
				break;
			}
			case "overdue_2y":{
				cal.add(Calendar.YEAR, 2);
				upperBound = cal.getTime();
				cal.setTime(endDate);
				cal.add(Calendar.YEAR, 1);
				lowerBound = cal.getTime();
				customFilter.add(new QFilter("duedate", ">=", lowerBound));
				customFilter.add(new QFilter("duedate", "<", upperBound));
				break;
			}
			case "overdue_3y":{
				// The last band has only a lower bound, at endDate plus two years, matching its
				// 2年以上 caption.
				cal.add(Calendar.YEAR, 2);
				customFilter.add(new QFilter("duedate", ">=", cal.getTime()));
				break;
			}
			// Any other field adds no due-date bound, leaving only the start-date and creditor
			// filters.
			default:

				break;
		}
	}


	private List<Function<Long, Boolean>> getOverdueRules() {
		// Each rule takes a day count and reports whether it falls in that category; the list
		// keeps OverdueCategory declaration order.
		return Arrays.stream(OverdueCategory.values()).map(OverdueCategory::getRule)
				.collect(Collectors.toList());
	}

	/**
	 * 根据到期日进行行归组，返回待还款项在list位置
	 */
	private int getOverdueRuleIndex(Date dueDate) {
		final List<Function<Long, Boolean>> rules = this.getOverdueRules();
		if (null != dueDate) {
			// Whole calendar days from today to the due date: a bill due ten days ago gives -10,
			// and one due in 45 days gives 45.
			final long daysBetween = ChronoUnit.DAYS.between(DateUtils.date2LocalDate(new Date()), DateUtils.date2LocalDate(dueDate));
			// The first rule that accepts the count wins, so category order decides any overlap
			// between rules.
			for (int i = 0; i < rules.size(); i++) {
				if (rules.get(i).apply(daysBetween)) {
					return i;
				}
			}
		}
		return -1;
	}


}
