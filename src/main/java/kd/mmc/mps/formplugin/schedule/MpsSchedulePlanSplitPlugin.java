/*
 * Drives a dialog for splitting schedule plans. After binding, it reads the organisation, the work
 * centre and a JSON list of plan IDs from the caller's custom parameters, loads those plans and
 * writes one "entryentity" row per plan. When a "newentry" operation adds a sub-entry row, that
 * row is prefilled from the custom parameters and from the selected parent row, and it gets a bill
 * number from the code rule service. The work centre picker on "splitworkcentre" is limited to
 * base data visible to the sub-row's organisation. The bind handler and the "newentry" handler
 * both parse "org" and "workcentre" as decimal strings.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mps.consts.schedule.SchedulePlanConst;

/**
 * @Description:排程拆分界面:新增子拆分单
 */
public class MpsSchedulePlanSplitPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * Used only to create empty mps_scheduleplan objects, which are passed as input to the code
     * rule call.
     */
    private ORM orm = ORM.create();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit splitworkcentre = this.getControl("splitworkcentre");
        // Without this registration, beforeF7Select would not run and the work centre list would
        // not be filtered by organisation.
        splitworkcentre.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The custom parameter must be a String holding a decimal number. A null or non-numeric
        // value throws NumberFormatException before any row is written.
        Long org = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("org"));
        Long workCentre = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("workcentre"));
        this.getModel().setValue("workcentre",workCentre);
        this.getModel().setValue("org",org);
        this.getView().updateView("workcentre");
        this.getView().updateView("org");
        String jsonStr = (String)this.getView().getFormShowParameter().getCustomParam("data");
        // "data" is a JSON array of plan IDs. For example, [101,102] loads two plans and produces
        // two rows.
        List<Long> idList = SerializationUtils.fromJsonStringToList(jsonStr, Long.class);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("mps_scheduleplan"));

        int rowIndex = 0;
        // Values are collected by row index and then inserted together in a single batch call.
        TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
        // beginInit is paired with endInit after the batch insert, so the rows are created while
        // the model is in initialisation mode.
        this.getModel().beginInit();

        for(DynamicObject dynamicObject:dynamicObjects){
            // rowIndex follows the order of the loaded array, so row 0 holds the first loaded
            // plan.
            tableValueSetter.set("billid",dynamicObject.getLong("id"),rowIndex);
            tableValueSetter.set("billno",dynamicObject.getString("billno"),rowIndex);
            // Each reference field is checked for null first. An unset reference leaves its cell
            // empty instead of failing on getString or getLong.
            if (dynamicObject.get("sourcebilltypeid") != null) {
                DynamicObject billType= dynamicObject.getDynamicObject("sourcebilltypeid");
                tableValueSetter.set("sourcebilltype", billType.getString("name"), rowIndex);
            }
            tableValueSetter.set("sourcebillno",dynamicObject.getString("sourcebillno"),rowIndex);
            tableValueSetter.set("entryseq",dynamicObject.getInt("sourceentryseq"),rowIndex);
            if (dynamicObject.get("materiel") != null) {
                DynamicObject material= dynamicObject.getDynamicObject("materiel");
                // Base data fields are filled with the referenced record's primary key, not with
                // the object itself.
                tableValueSetter.set("matrerial", material.getLong("id"), rowIndex);
            }
            if (dynamicObject.get("tracknumber") != null) {
                DynamicObject track= dynamicObject.getDynamicObject("tracknumber");
                tableValueSetter.set("tracknumber", track.getLong("id"), rowIndex);
            }
            if (dynamicObject.get("configuredcode") != null) {
                DynamicObject configure= dynamicObject.getDynamicObject("configuredcode");
                tableValueSetter.set("configuredcode", configure.getLong("id"), rowIndex);
            }
            if (dynamicObject.get("sheduledate") != null) {
                Date scheduleDate= dynamicObject.getDate("sheduledate");
                tableValueSetter.set("sheduledate", scheduleDate, rowIndex);
            }
            if (dynamicObject.get("unit") != null) {
                DynamicObject unit= dynamicObject.getDynamicObject("unit");
                tableValueSetter.set("unit", unit.getLong("id"), rowIndex);
            }
            if (dynamicObject.get("downstreamid") != null) {
                Long downstreamid= dynamicObject.getLong("downstreamid");
                tableValueSetter.set("downstreamid", downstreamid, rowIndex);
            }
            if (dynamicObject.get("downstreamentryid") != null) {
                Long downstreamentryid= dynamicObject.getLong("downstreamentryid");
                tableValueSetter.set("downstreamentryid", downstreamentryid, rowIndex);
            }
            if (dynamicObject.get("downstreamno") != null) {
                String downstreamno= dynamicObject.getString("downstreamno");
                tableValueSetter.set("downstreamno", downstreamno, rowIndex);
            }
            if (dynamicObject.get("downstreamseq") != null) {
                int downstreamseq= dynamicObject.getInt("downstreamseq");
                tableValueSetter.set("downstreamseq", downstreamseq, rowIndex);
            }
            if (dynamicObject.get("downbilltype") != null) {
                String downbilltype= dynamicObject.getString("downbilltype");
                tableValueSetter.set("downbilltype", downbilltype, rowIndex);
            }
            if (dynamicObject.get("remark") != null) {
                String remark= dynamicObject.getString("remark");
                tableValueSetter.set("remark", remark, rowIndex);
            }
            // Schedule quantity is copied without a null check.
            tableValueSetter.set("scheduleqty",dynamicObject.getBigDecimal("scheduleqty"),rowIndex);
            tableValueSetter.set("remark",dynamicObject.getString("remark"),rowIndex);
            ++rowIndex;
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", tableValueSetter);
        this.getModel().endInit();
        // Refreshes the grid so the rows written during initialisation are displayed.
        this.getView().updateView("entryentity");



    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only "newentry" prefills a sub-row; other operations pass through unchanged.
        if ("newentry".equals(operateKey)) {
            // The newly added sub-row is taken to be the current row of subentryentity once the
            // operation has finished.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
            Long org = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("org"));
            Long workCentre = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("workcentre"));
            // Sub-entry fields carry the "ori" prefix, so "org" is written to "oriorg".
            this.getModel().setValue(this.getSubEntryEntityFieldFlag("org") , org, rowIndex);
            this.getModel().setValue(this.getSubEntryEntityFieldFlag("workcentre"),workCentre,rowIndex);
            int parentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            // Each configured split field is copied from the selected parent row. For example, if
            // parent row 1 is selected, its value for each field goes to the matching "ori" field
            // of the new sub-row.
            for(String splitField:SchedulePlanConst.SchedulePlanSplitConst.splitFields){
                this.getModel().setValue(this.getSubEntryEntityFieldFlag(splitField) , this.getModel().getValue(splitField,parentIndex),rowIndex);
            }
            // Asks the mps_scheduleplan code rule for a number, passing an empty object and the
            // organisation ID as a string.
            String billNo = CodeRuleServiceHelper.getNumber("mps_scheduleplan", this.genDynamicObject("mps_scheduleplan"),String.valueOf(org));
            if (StringUtils.isBlank(billNo)) {
                // Fallback when no number is returned: a UUID string has 36 characters, and its
                // first 30 are kept.
                billNo = UUID.randomUUID().toString().substring(0, 30);
            }
            this.getModel().setValue(this.getSubEntryEntityFieldFlag("billno"),billNo);

        }

    }

    private DynamicObject genDynamicObject(String entityId) {
        return this.orm.newDynamicObject(entityId);
    }

    /**
     * Maps a parent field key to its sub-entry counterpart, for example "billno" to "oribillno".
     */
    private String getSubEntryEntityFieldFlag(String field){
         return "ori".concat(field);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((Control)e.getSource()).getKey();
        if (StringUtils.equals(key, "splitworkcentre")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
            // Depends on "oriorg" of the current sub-row, which the "newentry" handler fills.
            Long orgid = entryRowEntity.getDynamicObject("oriorg").getLong("id");
            QFilter mpdm_workcentre = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", orgid);
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            // The organisation's base data filter is added to the list's existing filters, not
            // substituted for them.
            formShowParameter.getListFilterParameter().getQFilters().add(mpdm_workcentre);
        }
    }


}
