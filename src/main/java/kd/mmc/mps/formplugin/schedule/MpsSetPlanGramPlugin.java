/*
 * Keeps one scheduling scheme choice ("plangram") per organisation in mps_setplangram records. On
 * new data it sets the organisation from the "org" custom parameter and preselects a scheme
 * through getPlanProgram. After a successful save it deletes the organisation's other records, so
 * only the saved one remains. The plangram picker is filtered to schemes the organisation can see,
 * falling back to group-level default schemes when the organisation has none.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class MpsSetPlanGramPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Entity key of the scheme base data, used in every query below.
     */
    private final static String mps_proplanschdef = "mps_proplanschdef";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit plangram = getView().getControl("plangram");
        plangram.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //加载时获取主单据的组织ID，默认带出组织
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        // A null "org" parameter fails at toString; a non-numeric one fails at parseLong.
        long orgid = Long.parseLong(org.toString());
        this.getModel().setValue("org", orgid);
        //默认带出对应的排产方案（已保存的设置也在 getPlanProgram 中校验是否仍已审核、可用）
        DynamicObject planProgram = getPlanProgram(org);
        // When no scheme qualifies, plangram is left unset.
        if (planProgram != null) {
            this.getModel().setValue("plangram", planProgram.getLong("id"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        // Runs only after a successful save, so a failed save leaves the existing records
        // untouched.
        if ("save".equals(operationKey) && args.getOperationResult().isSuccess()) {
            // Deletes records with the same organisation but a different ID. For example, saving
            // record 5 for organisation 10 removes record 3 of organisation 10.
            Object org = this.getView().getFormShowParameter().getCustomParam("org");
            //每个组织下排产方案表只能有一行记录，组织唯一：保存成功后删除该组织的其它记录
            DeleteServiceHelper.delete("mps_setplangram",
                    new QFilter[]{new QFilter("org", "=", Long.parseLong(org.toString())),
                            new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue())});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "plangram")) {
            //获取单据对应的组织
            List<QFilter> qFilterList = new ArrayList(8);
            Object org = this.getView().getFormShowParameter().getCustomParam("org");
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // These status and enable filters are added only when a candidate set is found below.
            QFilter statusFilter = new QFilter("status", "=", 'C');
            QFilter enableFilter = new QFilter("enable", "=", '1').and(new QFilter("capacalcway", "=", "A"));
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(mps_proplanschdef, Long.parseLong(org.toString()));
            //过滤出当前组织可用的、已审核并启用的排产方案
            DynamicObjectCollection query = QueryServiceHelper.query(mps_proplanschdef,
                    "id, number, name",
                    new QFilter[]{baseDataFilter});
            // The first probe uses the base data filter alone. If any scheme is visible, the
            // picker gets that filter plus the status and enable filters.
            if (query == null || query.size() == 0) {
                // Otherwise it probes for group-level schemes with ctrlstrategy "5" and
                // isdefaultsche '1'.
                DynamicObjectCollection query_other = QueryServiceHelper.query(mps_proplanschdef,
                        "id, number, name",
                        new QFilter[]{new QFilter("ctrlstrategy", "=", "5")
                                .and(new QFilter("isdefaultsche", "=", Character.valueOf('1')))});
                if (query_other == null || query_other.size() == 0) {
                    // The condition "1 = -1" matches no row, so the picker opens with an empty
                    // list.
                    qFilterList.add(new QFilter("1", "=", Integer.valueOf(-1)));
                } else {
                    qFilterList.add(new QFilter("ctrlstrategy", "=", "5")
                            .and(new QFilter("isdefaultsche", "=", Character.valueOf('1'))));
                    qFilterList.add(statusFilter);
                    qFilterList.add(enableFilter);
                }
            } else {
                qFilterList.add(baseDataFilter);
                qFilterList.add(statusFilter);
                qFilterList.add(enableFilter);
            }
            // These filters are appended to the list's existing filters.
            showParameter.getListFilterParameter().getQFilters().addAll(qFilterList);
        }
    }

    /**
     * If the organisation already has a saved setting, returns that scheme only while it still
     * passes the status, enable and capacalcway filters. Otherwise returns a default scheme. Here
     * capacalcway may be "A" or a blank character, whereas the picker accepts only "A".
     */
    private DynamicObject getPlanProgram(Object org) {
        long orgid = Long.parseLong(org.toString());
        QFilter capacalcwayFilter = new QFilter("capacalcway", "=", "A").or(new QFilter("capacalcway", "=", Character.valueOf(' ')));
        QFilter statusFilter = new QFilter("status", "=", 'C');
        QFilter enableFilter = new QFilter("enable", "=", '1').and(capacalcwayFilter);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mps_setplangram", "plangram",
                new QFilter[]{new QFilter("org", "=", orgid)});
        if (dynamicObject == null) {
            //默认带出当前组织下的主方案，找不到就找集团层已审核、启用的主方案，如果找不到则设置为空，
            // 如果集团层数据有多个则设置为空
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(mps_proplanschdef, Long.parseLong(org.toString()));
            QFilter isdefaultscheFilter = new QFilter("isdefaultsche", "=", '1');
            DynamicObjectCollection query = QueryServiceHelper.query(mps_proplanschdef,
                    "id, number, name",
                    new QFilter[]{baseDataFilter, isdefaultscheFilter, statusFilter, enableFilter});
            if (query == null || query.size() == 0) {
                DynamicObjectCollection query_other = QueryServiceHelper.query(mps_proplanschdef,
                        "id, number, name",
                        new QFilter[]{new QFilter("ctrlstrategy", "=", "5")
                                .and(new QFilter("isdefaultsche", "=", Character.valueOf('1')))
                                , statusFilter, enableFilter});
                // A group-level default is used only when exactly one exists. For example, two
                // matches return null, leaving the field empty.
                if (query_other == null || query_other.size() == 0 || query_other.size() > 1) {
                    return null;
                } else {
                    return query_other.get(0);
                }
            } else {
                // At organisation level, the first of possibly several matches is returned.
                return query.get(0);
            }
        } else {
            //如果已保存过设置，则默认带出已保存的排产方案
            long planprogramid = dynamicObject.getLong("plangram");
            //判断该排产方案是否被停用或者删除
            QFilter idFilter = new QFilter("id", "=", planprogramid);
            // Returns null when the saved scheme no longer matches; no fallback to a default
            // scheme is attempted.
            return QueryServiceHelper.queryOne(mps_proplanschdef,
                    "id, number, name",
                    new QFilter[]{statusFilter, enableFilter, idFilter});
        }
    }

}
