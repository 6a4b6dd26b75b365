/*
 * Contract stored by CashFlowStrategyFactory: turns a details map into a list of JSON objects.
 */
package kd.fi.psa.business.base.industry;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface CashFlowStrategyService {

    List<JSONObject> reportExecute(Map<String, Object> detailsMap);

}
