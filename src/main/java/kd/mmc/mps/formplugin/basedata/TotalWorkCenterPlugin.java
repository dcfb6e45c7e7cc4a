/*
 * Filters the two work center lookups of a total work center record so that work centers already
 * in use are not offered. For either field, beforeF7Select limits mpdm_workcentre to the data
 * available to the creating org. It also excludes the ids on this form's entry rows and every work
 * center and total work center found in saved mps_totalworkcenter records, which
 * getOtherWorkCenter gathers. The workcenter lookup additionally excludes this form's own total
 * work center.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class  TotalWorkCenterPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	 @Override
	 public void registerListener(EventObject e) {	
		 super.registerListener(e);
	     BasedataEdit workcenter = this.getControl("workcenter");
	     workcenter.addBeforeF7SelectListener(this);  
	     
	     BasedataEdit totalworkcenter = this.getControl("totalworkcenter");
	     totalworkcenter.addBeforeF7SelectListener(this);   
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Both lookups share this listener, so the control key of the lookup being opened picks
		// the branch.
		String key = ((Control)e.getSource()).getKey();
		if("workcenter".equals(key)) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			//当前表单中已有的所有工作中心
			List<Long> workCenterIds = new ArrayList<>(entryentity.size());
			for (DynamicObject dynamicObject : entryentity) {
				DynamicObject workcenter = dynamicObject.getDynamicObject("workcenter");
				if(workcenter !=null) {
					workCenterIds.add(workcenter.getLong("id"));
				}
			}
			//总工作中心
			DynamicObject totalworkcenter = this.getModel().getDataEntity(true).getDynamicObject("totalworkcenter");
			
			//创建组织
			Long createorg = ((DynamicObject)this.getModel().getValue("createorg")).getLong("id");
			// getBaseDataFilter limits the work centers to the base data available to the creating
			// org.
			QFilter workCenterFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", createorg);
			//所有总工作中心数据的工作中心
			List<Long> otherWorkCenter = getOtherWorkCenter();
			// This keeps the record's own total work center from also being chosen as one of its
			// members.
			if(totalworkcenter != null) {
				workCenterIds.add(totalworkcenter.getLong("id"));
			}
			workCenterIds.addAll(otherWorkCenter);
			QFilter workFilter = new QFilter("id", "not in", workCenterIds);
			e.addCustomQFilter(workCenterFilter);
			e.addCustomQFilter(workFilter);
		}else if("totalworkcenter".equals(key)) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			//当前表单中已有的所有工作中心
			List<Long> workCenterIds = new ArrayList<>(entryentity.size());
			for (DynamicObject dynamicObject : entryentity) {
				DynamicObject workcenter = dynamicObject.getDynamicObject("workcenter");
				if(workcenter !=null) {
					workCenterIds.add(workcenter.getLong("id"));
				}
			}
			//创建组织
			Long createorg = ((DynamicObject)this.getModel().getValue("createorg")).getLong("id");
			QFilter workCenterFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", createorg);
			//所有总工作中心数据的工作中心
			List<Long> otherWorkCenter = getOtherWorkCenter();
			workCenterIds.addAll(otherWorkCenter);
			QFilter workFilter = new QFilter("id", "not in", workCenterIds);
			e.getCustomQFilters().add(workCenterFilter);
			e.getCustomQFilters().add(workFilter);
		}
		
	}

	private List<Long> getOtherWorkCenter() {
		
		 List<Long> workcenterList = new ArrayList<>(8);
		 DynamicObjectCollection totalworkcenters = 
				 QueryServiceHelper.query("mps_totalworkcenter", "totalworkcenter,entryentity.workcenter", new QFilter[] {new QFilter("1", "=", 1)});
		 for (DynamicObject dynamicObject : totalworkcenters) {
			// Selecting an entry field returns one row per entry line, so a record's
			// totalworkcenter id is added once per line. For example, a record with 3 lines adds 6
			// ids. Duplicates do not change a not-in filter.
			long workcenterId = dynamicObject.getLong("entryentity.workcenter");
			long totalworkcenter = dynamicObject.getLong("totalworkcenter");
			workcenterList.add(workcenterId);
			workcenterList.add(totalworkcenter);
		 }
		return workcenterList;
	}
}
