// Stand-in for the host platform's API (kd.bos.*): flat-row queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.query(entity, fields, filters));
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey and orderBy arguments are ignored, so rows keep store order rather than being
     * sorted as the platform does.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(Store.query(entity, fields, filters));
    }

    /**
     * The orderBy argument is ignored here too.
     */
    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> keys = new ArrayList<>();
        for (DynamicObject row : Store.query(entity, "id", filters)) {
            if (!keys.contains(row.get("id")) && (top <= 0 || keys.size() < top)) {
                keys.add(row.get("id"));
            }
        }
        return keys;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, "id", filters).isEmpty();
    }
}
