/*
 * Runs the filter form of a capacity scheduling report and opens a detail report from its rows.
 * When the form is created, it picks a permitted production organization, that organization's plan
 * program as "queryplan", and the current month as the date range. Changing "org" or "queryplan"
 * clears the dependent filters and shows or hides "timeunit". The F7 pickers are narrowed to ids
 * drawn from the chosen plan or organization, so "org" must be set before "queryplan", and
 * "queryplan" before "workcenter" or "datasource". beforeQuery rejects incomplete filters, and
 * afterQuery reports a calculation error flag held in Redis. A hyperlink click or row double-click
 * turns the row's year and cycle into a date range and opens "mps_capacityschedudetail" in a new
 * tab.
 */
package kd.mmc.mps.formplugin.report;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.redis.JedisClient;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.ReportQueryUtils;

/**
 * Listens to its own filter fields through beforeF7Select, and to the report list through row
 * double-click and hyperlink click; both list events end in openDetailPage.
 */
public class CapacityScheduReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,RowClickEventListener, HyperLinkClickListener {
	
    /**
     * Entity key of the plan program: used to load the plan for data source ids, to query its work
     * centres, and to build the base data filter for the plan picker.
     */
    private static final String MPS_PROPLANSCHDEF = "mps_proplanschdef";

    @Override
    public void initialize() {
        super.initialize();
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these controls must exist on the form; getControl returning null would fail here
        // while listeners are registered.
        BasedataEdit workcenter = this.getControl("workcenter");
        workcenter.addBeforeF7SelectListener(this);
        BasedataEdit datasources = this.getControl("datasource");
        datasources.addBeforeF7SelectListener(this);
        BasedataEdit queryplan = this.getControl("queryplan");
        queryplan.addBeforeF7SelectListener(this);
        BasedataEdit timeunit = this.getControl("timeunit");
        timeunit.addBeforeF7SelectListener(this);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addRowClickListener(this);
        reportList.addHyperClickListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	// Organizations this user may use for this report in the "mps" app, narrowed to production
    	// organizations; when none remain, no defaults are set and only a tip is shown.
    	List<Long> hasPermOrg = MPSScheduleUtils.getHasPermOrg("mps_capacityschedureport", "mps");
        Set<Long> productOrg = MPSScheduleUtils.getProductOrg(hasPermOrg);
        Long orgId = 0L;
        if (productOrg.size() != 0) {
            long orgid = RequestContext.get().getOrgId();
            // Prefer the current organization when it is a permitted production organization
            if (productOrg.contains(orgid)) {
                this.getModel().setValue("org", orgid);
                orgId=orgid;
            } else {
                // Takes whatever element the set yields first in iteration, so the fallback
                // organization is not a fixed or sorted choice.
                this.getModel().setValue("org", productOrg.toArray()[0]);
                orgId=(Long) productOrg.toArray()[0];

            }
            // Any plan program found for the organization becomes the default query plan; when
            // none is found, "queryplan" stays empty and the later F7 checks will demand one.
            DynamicObject planProgram = MPSScheduleUtils.getPlanProgram(orgId);
            if (planProgram != null) {
                this.getModel().setValue("queryplan", planProgram.getLong("id"));
                // Plans whose calculation way is "A" do not use a time unit, so the field is
                // hidden; propertyChanged applies the same rule when the plan changes.
                if("A".equals(planProgram.getString("capacalcway"))){
                	this.getView().setVisible(false, "timeunit");
                }
            }
            // Default date range is the current month
            Date firstDayOfMonth = MPSScheduleUtils.getFirstDayOfMonth(new Date());
            Date lastDayOfMonth = MPSScheduleUtils.getLastDayOfMonth(new Date());
            this.getModel().setValue("begindate", firstDayOfMonth);
            this.getModel().setValue("enddate", lastDayOfMonth);
            // Returning here keeps the no-permission tip below for the case with no production
            // organization.
            return;
        } 
        this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9875\u9762\u65e0\u6709\u6743\u9650\u7684\u7ec4\u7ec7\uff0c\u8bf7\u5148\u6388\u6743\u3002", "scheduledataList_36", "mmc-mps-formplugin", new Object[0]));
    }
    
    @Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// The plan is looked up again from the organization, not from the "queryplan" filter. A
		// missing plan throws, and a plan of way "A" returns before the Redis flag is read.
		Object value = this.getModel().getValue("org");
		if(value!=null){
			DynamicObject planProgram = MPSScheduleUtils.getPlanProgram(((DynamicObject)value).getLong("id"));
	    	if(planProgram==null){
	    		throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u4e0b\u6240\u9009\u6392\u4ea7\u8ba1\u5212\u65b9\u6848\u4e0d\u53ef\u7528\u6216\u672a\u5ba1\u6838\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002","CapacityScheduReportPlugin_10", "mmc-mps-formplugin", new Object[0]));
	    	}else{
	    		if("A".equals(planProgram.getString("capacalcway"))){
	    			return;
	    		}
	    	}
		}
		// "mpscalc-error-tip" is a Redis key shared with the calculation side; a non-empty value
		// is reset to an empty string so the same error is shown only once.
		JedisClient jedis = MPSScheduleUtils.getJedis();
		String error = jedis.get("mpscalc-error-tip");
		if(error != null && !error.isEmpty()){
			jedis.set("mpscalc-error-tip","");
			this.getView().showErrorNotification(ResManager.loadKDString("\u67e5\u8be2\u9519\u8bef\uff0c\u8bf7\u67e5\u770b\u8fd0\u7b97\u65e5\u5fd7\u3002","CapacityScheduReportQuery_16", "mmc-mps-report", new Object[0]));

		}
		jedis.close();
	}
    
    @Override
  	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
  		// Colours the "morecapacity" cell whenever the row's "morecapacity_num" is above 100, for
  		// example 120 but not 100 itself.
  		CellStyleRule cellStyleRule = new CellStyleRule();
  		cellStyleRule.setFieldKey("morecapacity");
  		cellStyleRule.setForeColor("#f90d58");
  		cellStyleRule.setCondition("100 < morecapacity_num");
  		cellStyleRules.add(cellStyleRule);
    }
    

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Throwing KDBizException here keeps the picker from opening until the field it depends on
        // is filled.
        String name = evt.getProperty().getName();
        if("workcenter".equals(name)){
        	Object queryplan = this.getModel().getValue("queryplan");
            if(queryplan==null){
            	throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u67e5\u8be2\u65b9\u6848\u3002","CapacityScheduReportPlugin_1", "mmc-mps-formplugin", new Object[0]));
            }
            // Work centre ids come from the plan's "workentry" rows, so the picker lists only work
            // centres configured in that plan.
            List<Long> workcenter = new ArrayList<>(8);
            getWorkcenterList(workcenter,(DynamicObject)queryplan);
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter filter = new QFilter("id", "in", workcenter);
            parameter.getListFilterParameter().getQFilters().add(filter);
        }else if("datasource".equals(name)){
        	Object queryplan = this.getModel().getValue("queryplan");
            if(queryplan==null){
            	throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u67e5\u8be2\u65b9\u6848\u3002","CapacityScheduReportPlugin_1", "mmc-mps-formplugin", new Object[0]));
            }
            // Data source choices are limited to the resource configs of plan entries that take
            // part in calculation, collected by getOrderModelId.
            Set<Long> orderModelId = getOrderModelId((DynamicObject)queryplan);
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter filter = new QFilter("id", "in", orderModelId);
            parameter.getListFilterParameter().getQFilters().add(filter);
        }else if("queryplan".equals(name)){
        	Object org = this.getModel().getValue("org");
            if(org==null){
            	throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ec4\u7ec7\u3002","CapacityScheduReportPlugin_6", "mmc-mps-formplugin", new Object[0]));
            }
            Long id = ((DynamicObject)org).getLong("id");
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            // Uses the platform's base data filter for "mps_proplanschdef" under the selected
            // organization, so only plan programs available to that organization can be picked.
            QFilter mps_proplanschdef = BaseDataServiceHelper.getBaseDataFilter(MPS_PROPLANSCHDEF, id);
            parameter.getListFilterParameter().getQFilters().add(mps_proplanschdef);
        }else if("timeunit".equals(name)){
        	// Time unit choices are limited to the id list supplied by
        	// ReportQueryUtils.getTimeunitValue.
        	List<Long> timeunitValue = ReportQueryUtils.getTimeunitValue();
        	ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter qFilter = new QFilter("id", "in", timeunitValue);
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	// Only the first ChangeData is read, on the assumption that one field changed one value.
    	String name = e.getProperty().getName();
    	ChangeData[] changeSet = e.getChangeSet();
    	if("org".equals(name)){
    		Object newValue = changeSet[0].getNewValue();
    		// Clearing the organization leaves the dependent fields as they are; only a new
    		// organization resets them and picks its plan program, or clears "queryplan" when it
    		// has none.
    		if(newValue!=null){
    			this.getModel().setValue("workcenter", null);
    			this.getModel().setValue("datasource", null);
    			this.getModel().setValue("actresource_query", null);
    			Long orgId = ((DynamicObject)newValue).getLong("id");
    			DynamicObject planProgram = MPSScheduleUtils.getPlanProgram(orgId);
    			if(planProgram!=null){
    				this.getModel().setValue("queryplan", planProgram.getLong("id"));
    			}else{
    				this.getModel().setValue("queryplan", null);
    			}
    		}
    	}else if("queryplan".equals(name)){
    		// A plan change clears work centre, data source and resource, because their picker
    		// filters are derived from the plan.
    		this.getModel().setValue("workcenter", null);
			this.getModel().setValue("datasource", null);
			this.getModel().setValue("actresource_query", null);
			DynamicObject queryplan = (DynamicObject)this.getModel().getValue("queryplan");
			// With no plan, the "timeunit" field keeps whatever visibility it had before.
			if(queryplan==null) {
				return;
			}
    		if("A".equals(queryplan.getString("capacalcway"))){
    			this.getView().setVisible(false, "timeunit");
    		}else{
    			this.getView().setVisible(true, "timeunit");
    		}
    	}
    }
    
    @Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// Values are read from the query's FilterInfo, not from the model, so the check covers
		// exactly what the report will query.
		FilterInfo filterInfo = queryParam.getFilter();
		DynamicObject org = filterInfo.getDynamicObject("org");
		DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
		Date filterEndDate = filterInfo.getDate("enddate");
		Date filterbeginDate = filterInfo.getDate("begindate");
		DynamicObject timeunit = filterInfo.getDynamicObject("timeunit");
		// checkData returns at most one message, so throwing on the first entry reports the single
		// failing filter and cancels the query.
		List<String> errorInfo = checkData(org, queryplan, filterbeginDate, filterEndDate,timeunit);
		if(errorInfo.size()!=0){
			throw new KDBizException(errorInfo.get(0));
		}
	}
    
    /**
     * Checks run in a fixed order (organization, plan, both dates, time unit) and each returns on
     * its first failure. A filter missing both organization and dates therefore reports only the
     * organization.
     */
    private List<String> checkData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate,
			Date filterEndDate,DynamicObject timeunit) {
    	List<String> errorInfo = new ArrayList<>(8);
        if (org == null) {
            errorInfo.add(ResManager.loadKDString("\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a\u3002","CapacityScheduReportPlugin_2", "mmc-mps-formplugin", new Object[0]));
            return errorInfo;
        }
        if (queryplan == null) {
            errorInfo.add(ResManager.loadKDString("\u67e5\u8be2\u65b9\u6848\u4e0d\u80fd\u4e3a\u7a7a\u3002","CapacityScheduReportPlugin_3", "mmc-mps-formplugin", new Object[0]));
            return errorInfo;
        }
        if (filterbeginDate == null || filterEndDate == null) {
            errorInfo.add(ResManager.loadKDString("\u65e5\u671f\u8303\u56f4\u4e0d\u80fd\u4e3a\u7a7a\u3002","CapacityScheduReportPlugin_4", "mmc-mps-formplugin", new Object[0]));
            return errorInfo;
        }
        if (timeunit == null){
			errorInfo.add(ResManager.loadKDString("\u8ba1\u91cf\u5355\u4f4d\u4e0d\u80fd\u4e3a\u7a7a\u3002","CapacityScheduReportPlugin_9", "mmc-mps-formplugin", new Object[0]));
			return errorInfo;
		}
        return errorInfo;
	}
    
	@Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
		// Hyperlink clicks and row double-clicks take the same path, from row index to
		// openDetailPage.
		int row = evt.getRowIndex();
		ReportList reportList = (ReportList) evt.getSource();
		openDetailPage(row,reportList);
	}
	
	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		int row = evt.getRow();
		ReportList reportList = (ReportList) evt.getSource();
		openDetailPage(row,reportList);
	}

	private void openDetailPage(int row, ReportList reportList) {
		AbstractReportListModel reportModel = reportList.getReportModel();
		DynamicObject dyn = reportModel.getRowData(row);
		// "year" and "cycle_s" hold the period of the row, and "cycle_r" its kind: "mon", "wek",
		// "qua", or anything else treated as a day in "month/day" form.
		String year = dyn.getString("year");
		String value = dyn.getString("cycle_s");
		String cycle =  dyn.getString("cycle_r");
		List<Date> rangList= new ArrayList<>(8);
		// A blank "cycle_s" leaves the range empty, so showDetailPage falls back to the form's own
		// begin and end dates.
		if(value!=null && !value.isEmpty()){
			if("mon".equals(cycle)){
				getMonDate(year, value,rangList);
			}else if("wek".equals(cycle)){
				// Integer.parseInt throws NumberFormatException if "cycle_s" is not numeric for a
				// week row; the same holds for month and quarter rows inside their helpers.
				calcWeekDate(year, Integer.parseInt(value),rangList);
			}else if("qua".equals(cycle)){
				// Quarter "2" maps to months "4" and "6", so calcQuaDate yields the first day of
				// month 4 through the last day of month 6 of the row's year.
				String star = getQuaMon(value,"star");
				String end = getQuaMon(value,"end");
				calcQuaDate(year, star, end,rangList);
			}else{
				getDay(year,value,rangList);
			}
		}
		showDetailPage(rangList,dyn);
	}
	
	// Maps a quarter number to its first ("star") or last month
	private String getQuaMon(String value,String sign) {
		if("1".equals(value)){
			if("star".equals(sign)){
				return "1";
			}
			return "3";
		}else if("2".equals(value)){
			if("star".equals(sign)){
				return "4";
			}
			return "6";
		}else if("3".equals(value)){
			if("star".equals(sign)){
				return "7";
			}
			return "9";
		}else if("4".equals(value)){
			if("star".equals(sign)){
				return "10";
			}
			return "12";
		}else{
			// Any value other than "1" to "4" gives "1" for both ends, so the range is month 1
			// only.
			return  "1";
		}
		
	}

	private void getDay(String year,String value,List<Date> rangList) {
		// Without "/" nothing is added, and the caller falls back to the form's date range.
		if(value.contains("/")){
			String[] split = value.split("/");
			// Calendar.getInstance starts from the current moment in the default zone; the time
			// fields are zeroed so the day begins at midnight. Value "3/15" gives month index 2
			// and day 15.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, Integer.parseInt(year));
			calendar.set(Calendar.MONTH, Integer.parseInt(split[0])-1);
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(split[1]));
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// A single day: begin and end are the same date
			rangList.add(calendar.getTime());
			rangList.add(calendar.getTime());
		}
	}

	private void getMonDate(String year, String mons,List<Date> rangList) {
		int  mon =  Integer.parseInt(mons);
		String date = "";
		// The month is zero-padded so the string has six digits: year Y with month 3 becomes
		// "Y03", and "Y03" + "01" matches the yyyyMMdd pattern of BASIC_ISO_DATE.
		date=year+mon;
		if(mon < 10){
			date=year+"0"+mon;
		}
		LocalDate localDate = LocalDate.parse(date+"01", DateTimeFormatter.BASIC_ISO_DATE);
		LocalDate with_begin = localDate.with(TemporalAdjusters.firstDayOfMonth());
		LocalDate with_end = localDate.with(TemporalAdjusters.lastDayOfMonth());
		// Both ends are midnight in the system default zone, so the end value is the start of the
		// month's last day, not its end.
		Date from = Date.from(with_begin.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
		Date to = Date.from(with_end.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
		rangList.add(from);
		rangList.add(to);
	}

	private void calcWeekDate(String year,int week,List<Date> rangList) {
		// The week is set to the row's number, then moved to DAY_OF_WEEK 1 (Sunday) for
		// the begin and 7 (Saturday) for the end. Week numbering follows the default Calendar's
		// locale settings.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(year));
		calendar.set(Calendar.WEEK_OF_YEAR, week);
		// Day of week: 1 = Sunday ... 7 = Saturday
		calendar.set(Calendar.DAY_OF_WEEK, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date begintime = calendar.getTime();
		rangList.add(begintime);
		// The time fields are already zero, so the end is Saturday at midnight of the same
		// calendar week.
		calendar.set(Calendar.DAY_OF_WEEK, 7);
		Date endDate = calendar.getTime();
		rangList.add(endDate);
	}

	/**
	 * Builds the same yyyyMMdd strings as getMonDate for two months. The begin is day 1 of
	 * firstMon, and the end is the last day of endMon, found with lastDayOfMonth so that months of
	 * 30 or 31 days and February come out right.
	 */
	private void calcQuaDate(String year,String firstMon, String endMon,List<Date> rangList){
		int  beginMon =  Integer.parseInt(firstMon);
		String date_begin = "";
		date_begin = year+beginMon;
		if(beginMon < 10){
			date_begin=year+"0"+beginMon;
		}
		int  lastMon =  Integer.parseInt(endMon);
		String date_end = "";
		date_end=year+lastMon;
		if(lastMon < 10){
			date_end=year+"0"+lastMon;
		}
		LocalDate localDate = LocalDate.parse(date_begin+"01", DateTimeFormatter.BASIC_ISO_DATE);
		LocalDate with_begin = localDate.with(TemporalAdjusters.firstDayOfMonth());
		LocalDate localDate_end = LocalDate.parse(date_end+"01", DateTimeFormatter.BASIC_ISO_DATE);
		LocalDate with_end = localDate_end.with(TemporalAdjusters.lastDayOfMonth());
		Date from = Date.from(with_begin.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
		Date to = Date.from(with_end.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
		rangList.add(from);
		rangList.add(to);
	}
	
	/**
	 * Copies the form's filters into a new ReportQueryParam for "mps_capacityschedudetail". The
	 * clicked row's range, work centre and resource take precedence over the form values when
	 * present.
	 */
	private void showDetailPage(List<Date> rangList,DynamicObject dyn) {
		ReportShowParameter parameter = new ReportShowParameter();
		ReportQueryParam param = new ReportQueryParam();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		Boolean workcentertotal = (Boolean) this.getModel().getValue("workcentertotal");
		param.getFilter().addFilterItem("org", this.getModel().getValue("org"));
		param.getFilter().addFilterItem("queryplan", this.getModel().getValue("queryplan"));
		// The list is empty when "cycle_s" was blank or a day value had no "/"; otherwise index 0
		// is the begin and index 1 the end.
		if(rangList==null || rangList.size()==0 ){
			param.getFilter().addFilterItem("begindate", this.getModel().getValue("begindate"));
			param.getFilter().addFilterItem("enddate", this.getModel().getValue("enddate"));
		}else{
			param.getFilter().addFilterItem("begindate", rangList.get(0));
			param.getFilter().addFilterItem("enddate", rangList.get(1));
		}
		Object queryplan_O = this.getModel().getValue("queryplan");
		DynamicObject queryplan = null;
		if(queryplan_O!=null){
			queryplan = (DynamicObject)queryplan_O;
			Map<String, Object> custom = new HashMap<>(16);
			String capacalcway = queryplan.getString("capacalcway");
			// An empty calculation way is treated as "A".
			capacalcway = capacalcway.isEmpty() ? "A" : capacalcway;
			DynamicObject workcenter_r = dyn.getDynamicObject("workcenter_r");
			// When the row has no work centre, the form's selection is passed on; for plans not of
			// way "A", a custom "workcenter" entry of 0L is also sent.
			if(workcenter_r==null){
				param.getFilter().addFilterItem("workcenter", this.getModel().getValue("workcenter"));
				if(!"A".equals(capacalcway)){
					custom.put("workcenter", 0L);
				}
			}else{
				// A row's single work centre is wrapped in a multi-base-data collection, because
				// the detail filter item takes that collection type.
				MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = new MulBasedataDynamicObjectCollection();
				mulBasedataDynamicObjectCollection.add(dyn.getDynamicObject("workcenter_r"));
				param.getFilter().addFilterItem("workcenter", mulBasedataDynamicObjectCollection);
			}
			param.getFilter().addFilterItem("timeunit", this.getModel().getValue("timeunit"));
			param.getFilter().addFilterItem("cycle", 	this.getModel().getValue("cycle"));
			param.getFilter().addFilterItem("datasource", this.getModel().getValue("datasource"));
			DynamicObject actresource = dyn.getDynamicObject("actresource");
			// When the row has no resource and "workcentertotal" is off, a custom "actresource"
			// entry of 0L is sent; a row resource goes in as a one-element "actresource_query"
			// collection.
			if(actresource == null){
				if(!workcentertotal){
					custom.put("actresource", 0L);
				}
			}else{
				MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = new MulBasedataDynamicObjectCollection();
				mulBasedataDynamicObjectCollection.add(dyn.getDynamicObject("actresource"));
				param.getFilter().addFilterItem("actresource_query", mulBasedataDynamicObjectCollection);
			}
			// The custom map may be empty; it is sent either way with the query parameters.
			parameter.setCustomParams(custom);
			parameter.setQueryParam(param);
			parameter.setFormId("mps_capacityschedudetail");
			this.getView().showForm(parameter);
		}else{
			throw new KDBizException(ResManager.loadKDString("\u67e5\u8be2\u65b9\u6848\u4e3a\u7a7a\u3002", "scheduledataList_32", "mmc-mps-formplugin", new Object[0]));
		}
	}

	/**
	 * Collects the resource config ids of the plan's order and data entries that take part in the calculation.
	 */
    public Set<Long> getOrderModelId(DynamicObject queryplan) {
        // Loads the full plan, because both entry collections and their flags are needed. Rows
        // whose flag is null count as not calculated, and rows without a resource config are
        // skipped. The set removes ids repeated across rows or across both collections.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(queryplan.getLong("id"), MPS_PROPLANSCHDEF);
        DynamicObjectCollection orderEntryColl = plan.getDynamicObjectCollection("order_entryentity");
        Set<Long> idSet = new HashSet<>(orderEntryColl.size());
        if (orderEntryColl != null && !orderEntryColl.isEmpty()) {
            for (DynamicObject order : orderEntryColl) {
                boolean isCalculate = false;
                if (order.get("isincalculate") != null) {
                    isCalculate = order.getBoolean("isincalculate");
                }
                if (isCalculate) {
                    if (order.get("resourceconfig") != null) {
                        idSet.add(order.getLong("resourceconfig_id"));
                    }
                }
            }
        }

        DynamicObjectCollection dataEntryColl = plan.getDynamicObjectCollection("data_entryentity");
        if (dataEntryColl != null && !dataEntryColl.isEmpty()) {
            for (DynamicObject order : dataEntryColl) {
                boolean isCalculate = false;
                if (order.get("dataisincalculate") != null) {
                    isCalculate = order.getBoolean("dataisincalculate");
                }
                if (isCalculate) {
                    if (order.get("dataresourceconfig") != null) {
                        idSet.add(order.getLong("dataresourceconfig_id"));
                    }
                }
            }
        }
        return idSet;
    }

	private void getWorkcenterList(List<Long> workcenter, DynamicObject queryplan) {
		// The query flattens the plan's "workentry" rows, one result per row, so every work centre
		// of the plan is appended; a work centre on several rows appears several times, which the
		// "in" filter tolerates.
		DynamicObjectCollection query = QueryServiceHelper.query(MPS_PROPLANSCHDEF, "id,workentry.workcenter",
				new QFilter[]{new QFilter("id", "=",queryplan.getLong("id"))});
		for (DynamicObject dynamicObject : query) {
			workcenter.add(dynamicObject.getLong("workentry.workcenter"));
		}
	}
}
