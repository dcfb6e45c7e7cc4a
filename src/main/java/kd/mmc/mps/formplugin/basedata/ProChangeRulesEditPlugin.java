/*
 * Keeps the capacity carrying-rule bill consistent. Before save or submit, it sorts the
 * entryentity rows by qty in ascending order and refreshes the grid. The two group pickers keep
 * the before and after resource groups apart. beforegroup is a multi-select collection whose rows
 * hold the group id in fbasedataid_id, while aftergroup holds a single group. Each picker excludes
 * whatever the other field already holds.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 产能承载规则编辑插件
 *
 */
public class ProChangeRulesEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl("aftergroup");
        fieldEdit.addBeforeF7SelectListener(this);

        BasedataEdit fieldEdit1 = this.getView().getControl("beforegroup");
        fieldEdit1.addBeforeF7SelectListener(this);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {

        FormOperate operate = (FormOperate)evt.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {// 保存、提交

            // The sort runs in place on the data entity's own collection, so the operation that
            // follows works on the reordered rows.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
            // 根据承载量升序展示
            col.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    // Example: rows with qty 30, 10 and 20 end up in the order 10, 20, 30.
                    return o1.getBigDecimal("qty").compareTo(o2.getBigDecimal("qty"));
                }
            });
            // Refreshing the grid is needed because sorting the collection alone does not redraw
            // the rows in their new order.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 后转资源分组过滤掉已选的前转资源分组，前转资源分组过滤掉已选的后转资源分组
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "aftergroup")) {
            DynamicObjectCollection beforegroup = (DynamicObjectCollection)this.getModel().getValue("beforegroup");
            // When beforegroup holds nothing, no filter is added and every group stays selectable.
            if (beforegroup != null) {
                Set<Long> ids = new HashSet<Long>();
                for (DynamicObject dynamicObject : beforegroup) {
                    // Each multi-select row stores the referenced group's id under fbasedataid_id,
                    // and the set drops repeated ids.
                    ids.add(dynamicObject.getLong("fbasedataid_id"));
                }
                QFilter qFilter = new QFilter("id", "not in", ids);
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }

        if (StringUtils.equals(fieldKey, "beforegroup")) {
            DynamicObject aftergroup = (DynamicObject)this.getModel().getValue("aftergroup");
            if (aftergroup != null) {
                Long aftergroupId = aftergroup.getLong("id");
                // A single inequality filter is enough because aftergroup holds only one group.
                QFilter qFilter = new QFilter("id", "!=", aftergroupId);
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }

    }

}
