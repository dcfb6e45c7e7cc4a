/*
 * Implements DowmTimePlanService inside a form plugin by always returning a new, empty map from
 * getWorkCenterDateTimes, so its callers receive no work centre or resource entries.
 */
package kd.mmc.mps.formplugin.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mps.mservice.api.DowmTimePlanService;

public class downTestPlugin extends AbstractFormPlugin implements DowmTimePlanService {

	@Override
	public Map<String, Map<Long,Map<String,Map<String, Object>>>> getWorkCenterDateTimes() {
		Map<String, Map<Long,Map<String,Map<String, Object>>>> workcenterToresourceDetailMessage = new HashMap<>(16);
		return workcenterToresourceDetailMessage;
	}
	
}
