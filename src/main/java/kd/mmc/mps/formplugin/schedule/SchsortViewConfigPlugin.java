/*
 * Fills the form's entry grid, after data binding, with product-configuration features for the
 * configuration-code ids passed in the custom parameter configurecodeIDSet. The ids go to the pdm
 * proConfigListQueryService. Its JSON reply is walked per returned object and per id, giving one
 * grid row for each feature that has a featureid. Rows are staged in a TableValueSetter between
 * the model's beginInit and endInit, created in one batch, and then the grid view is refreshed.
 */
package kd.mmc.mps.formplugin.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class SchsortViewConfigPlugin extends AbstractFormPlugin {
	
	//需要复制的字段，逗号分隔
	private String selectSortFields="featureid,featurevalue,featurevaluename";
	/**
	 * Key of the entry grid that receives the feature rows; used both to create the rows and to
	 * refresh the view.
	 */
	private String ENTRYENTITY="entryentity";
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		//产品配置特征信息
		if(this.getView().getFormShowParameter().getCustomParam("configurecodeIDSet")==null) {
			return;
		}
		
		JSONArray idJson=(JSONArray) this.getView().getFormShowParameter().getCustomParam("configurecodeIDSet");
        if(idJson == null || idJson.size() <= 0) {
        	return;
        }  
          
        // The Long list is sent to the service, while the String list is used to look up each id's
        // object in the reply, whose keys are the id texts.
        List<Long> configList = new ArrayList<Long>(16);  
        List<String> configListStr = new ArrayList<String>(16);  
        for (int i = 0; i < idJson.size(); i++) {  
        	Long configurecodeID=idJson.getLong(i);
        	configList.add(configurecodeID);
        	configListStr.add(configurecodeID.toString());
        }  
          
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Row creation happens inside beginInit/endInit; endInit runs even when the service
        // returns null, so the pair stays balanced.
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);

		//获取查询的字段	
		String[] fields = selectSortFields.split("[,]");
		
		// The first argument is false and the second is the id list; the reply is expected to
		// carry an array under "data".
		JSONObject res = (JSONObject) DispatchServiceHelper
                .invokeBizService("mmc", "pdm", "proConfigListQueryService",
                        "getJsonProdConfigFeatureList",
                        new Object[] {false,configList });
			
		if(res!=null) {
			int rowIndex = 0;
			String status = res.getString("status");
	        JSONArray resJson = res.getJSONArray("data");
	        String msg = res.getString("msg");
	        if(resJson!=null&&resJson.size()>0) {
	        	for (int i = 0; i < resJson.size(); i++) {  
	        		JSONObject configObjs=(JSONObject) resJson.get(i);
	        		for(String configstr:configListStr) {
	        			// Each reply element may hold several ids as keys; ids it lacks give null
	        			// and are skipped.
	        			JSONObject configObj=(JSONObject) configObjs.get(configstr);
        				if(configObj!=null) {
        					JSONArray configIDJson=configObj.getJSONArray("featurelist");
        					for (int j = 0; j < configIDJson.size(); j++) {  
        						JSONObject configCode=(JSONObject) configIDJson.get(j);
        						String featureid=configCode.getString("featureid");
        						// Features without a featureid produce no row, so rowIndex counts
        						// only rows actually written.
        						if(featureid!=null&&StringUtils.isNotEmpty(featureid)) {
                					JSONArray featurevalueinfo=configCode.getJSONArray("featurevalueinfo");
        							StringBuilder featurevalueSb=new StringBuilder();
        							StringBuilder featurevalueNameSb=new StringBuilder();
        							// Joins all value codes and names with commas and no trailing
        							// comma, e.g. two entries "A" and "B" give "A,B".
        							for(int b=0;b<featurevalueinfo.size();b++) {
        								Map<String, String> featureMap=(Map)featurevalueinfo.get(b);
        								if(b==featurevalueinfo.size()-1) {
        									featurevalueSb.append(featureMap.get("featurevalue"));
        									featurevalueNameSb.append(featureMap.get("featurevaluename"));
        								}else {
        									featurevalueSb.append(featureMap.get("featurevalue")).append(",");
        									featurevalueNameSb.append(featureMap.get("featurevaluename")).append(",");
        								}
        							}
        							Map<String,Object> row=new HashMap<String, Object>();
        							row.put("featureid", Long.valueOf(featureid));
        							row.put("featurevalue", featurevalueSb.toString());
        							row.put("featurevaluename", featurevalueNameSb.toString());
        							// Only the fields named in selectSortFields are copied into
        							// the setter, at the current row index.
        							for (String field : fields) {  
        								if(!StringUtils.isBlank(field)) {  
        									tableValueSetter.set(field, row.get(field), rowIndex);
        								}
        							}
        							rowIndex++;
        						}
	        				}
        				}        				
	        		}
	        	}
	        }
	        // Creates every staged row at once; nothing is created when the reply is null.
	        model.batchCreateNewEntryRow(ENTRYENTITY, tableValueSetter);
		}
		model.endInit();
		getView().updateView(ENTRYENTITY);
	}
}
