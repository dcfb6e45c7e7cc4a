/*
 * Handles edits on the capacity-definition bill. When capacitytype changes to "A", it clears the
 * group field on every row of entryentity. Any other value, or a blank one, leaves the rows
 * untouched.
 */
package kd.mmc.mps.formplugin.basedata;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 
 *  表单插件>产能定义
 *
 */
public class CapacityDefEditPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("capacitytype".equals(name)) {// 产能类型
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change record is read, and a blank new value ends the handler before
            // the "A" check.
            if (StringUtils.isNotBlank(changeSet[0].getNewValue())) {
                Object newCapacityType = changeSet[0].getNewValue();
                if ("A".equals(newCapacityType)) {// 数量
                    // 清空分组
                    DynamicObjectCollection entryentitycol =
                        (DynamicObjectCollection)this.getModel().getValue("entryentity");
                    if (entryentitycol != null && entryentitycol.size() > 0) {
                        // Rows are addressed by zero-based index, so a three-row entry gets calls
                        // for indexes 0, 1 and 2.
                        for (int index = 0; index < entryentitycol.size(); index++) {
                            this.getModel().setValue("group", null, index);
                        }
                    }
                }
            }
        }
    }

}
