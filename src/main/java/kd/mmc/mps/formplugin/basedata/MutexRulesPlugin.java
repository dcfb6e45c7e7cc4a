/*
 * Controls the group picker on the mutex-rule form. When type is "B", meaning mutual exclusion
 * within one resource group, the resource group list opens in single-select mode. For any other
 * type the picker keeps its default selection mode.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 互斥组设置插件 表单插件>设置互斥规则
 *
 */
public class MutexRulesPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl("group");
        // Registering here routes every opening of the group picker through beforeF7Select.
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "group")) {
            // type is read each time the picker opens, so the value at that moment decides the
            // selection mode.
            Object type = this.getModel().getValue("type");
            // B-在同一个资源分组下互斥
            if ("B".equals(type)) {
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
                // 资源分组设置成单选
                showParameter.setMultiSelect(false);

            }
        }
    }
}
