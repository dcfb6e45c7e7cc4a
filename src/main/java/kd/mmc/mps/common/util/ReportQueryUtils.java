/*
 * Collects the ids of measurement units whose type field is T, querying bd_measureunits once and
 * returning them in query order.
 */
package kd.mmc.mps.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产能报表查询工具
 */
public class ReportQueryUtils {

    /**
     * 时间类计量单位的id（type = "T" 时间）
     */
    public static List<Long> getTimeunitValue() {
        DynamicObjectCollection units = QueryServiceHelper.query("bd_measureunits", "id",
                new QFilter[]{new QFilter("type", "=", "T")});
        // The list is sized to the row count; with no time units it is empty, never null.
        List<Long> ids = new ArrayList<>(units.size());
        for (DynamicObject unit : units) {
            ids.add(unit.getLong("id"));
        }
        return ids;
    }
}
