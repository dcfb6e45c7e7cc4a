// Stand-in for the host platform's API (kd.bos.*): the data model of a form: a data entity of the form's type; plain behaviour for the runner and tests.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Host;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final DynamicObjectType type;
    protected DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, int[]> selectedRows = new HashMap<>();
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private int initLevel;

    protected AbstractFormDataModel(DynamicObjectType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    /** A new, empty data entity (bill status "A" where the entity has one; creation org = the current org). */
    public void createNewData() {
        data = new DynamicObject(type);
        if (type.getProperty("billstatus") != null) {
            data.set("billstatus", "A");
        }
        DynamicProperty createOrg = type.getProperty("createorg");
        if (createOrg != null && "bos_org".equals(createOrg.getRefEntity())) {
            data.set("createorg", Host.orgId);
        }
        currentRows.clear();
        selectedRows.clear();
    }

    public void load(DynamicObject object) {
        data = object;
        currentRows.clear();
        selectedRows.clear();
    }

    /** The names of the entries, from the top, that lead to the object holding the field; null when unknown. */
    public List<String> pathOf(String field) {
        return find(type, field, new ArrayList<>());
    }

    private static List<String> find(DynamicObjectType t, String field, List<String> prefix) {
        if (t == null) {
            return null;
        }
        if (t.getProperty(field) != null) {
            return prefix;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isEntry()) {
                List<String> sub = new ArrayList<>(prefix);
                sub.add(p.getName());
                List<String> r = find(((DynamicProperty) p).getItemType(), field, sub);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The property of the field wherever it is (header, entry, sub-entry); null when unknown. */
    public DynamicProperty findProperty(String field) {
        List<String> path = pathOf(field);
        if (path == null) {
            return null;
        }
        DynamicObjectType t = type;
        for (String entry : path) {
            t = t.getProperty(entry).getItemType();
        }
        return t.getProperty(field);
    }

    private int current(String entry) {
        Integer i = currentRows.get(entry);
        return i == null ? 0 : i;
    }

    /** The object holding a field of that path: the row given for the last entry, the current rows above it. */
    private DynamicObject owner(List<String> path, int row) {
        DynamicObject obj = data;
        for (int i = 0; i < path.size(); i++) {
            DynamicObjectCollection coll = obj.getDynamicObjectCollection(path.get(i));
            int idx = (i == path.size() - 1 && row >= 0) ? row : current(path.get(i));
            if (idx < 0 || idx >= coll.size()) {
                return null;
            }
            obj = coll.get(idx);
        }
        return obj;
    }

    private List<String> knownPath(String field) {
        List<String> path = pathOf(field);
        if (path == null) {
            // unknown field: the data entity reports it like the platform does
            data.get(field);
            return new ArrayList<>();
        }
        return path;
    }

    @Override
    public Object getValue(String field) {
        return getValue(field, -1);
    }

    @Override
    public Object getValue(String field, int row) {
        List<String> path = knownPath(field);
        DynamicObject owner = owner(path, row);
        return owner == null ? null : owner.get(field);
    }

    @Override
    public void setValue(String field, Object value) {
        setValue(field, value, -1);
    }

    @Override
    public void setValue(String field, Object value, int row) {
        List<String> path = knownPath(field);
        DynamicObject owner = owner(path, row);
        if (owner == null) {
            return;
        }
        Object oldValue = owner.get(field);
        owner.set(field, value);
        Object newValue = owner.get(field);
        if (initLevel > 0 || same(oldValue, newValue)) {
            return;
        }
        int rowIndex = path.isEmpty() ? 0 : (row >= 0 ? row : current(path.get(path.size() - 1)));
        IDataEntityProperty property = owner.getDynamicObjectType().getProperty(field);
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(rowIndex, owner, oldValue, newValue)});
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            Object o = a == null ? b : a;
            return o instanceof String && ((String) o).isEmpty();
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) a).isEmpty() && ((DynamicObjectCollection) b).isEmpty();
        }
        return a.equals(b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored here and both overloads return the same in-memory
        // object with its entry rows. On the platform, passing true makes the returned data entity
        // include its entry rows as well.
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        List<String> path = knownPath(entry);
        DynamicObject owner = owner(path, -1);
        if (owner == null) {
            DynamicProperty p = findProperty(entry);
            return new DynamicObjectCollection(p == null ? null : p.getItemType(), null);
        }
        return owner.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return getEntryRowCount(entry) == 0 ? -1 : current(entry);
    }

    @Override
    public int[] getEntrySelectRows(String entry) {
        int[] rows = selectedRows.get(entry);
        if (rows != null) {
            return rows.clone();
        }
        int cur = getEntryCurrentRowIndex(entry);
        return cur < 0 ? new int[0] : new int[] {cur};
    }

    @Override
    public void setEntrySelectRows(String entry, int[] rows) {
        selectedRows.put(entry, rows == null ? new int[0] : rows.clone());
        if (rows != null && rows.length > 0) {
            currentRows.put(entry, rows[0]);
        }
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] created = new int[Math.max(count, 0)];
        for (int i = 0; i < created.length; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        if (created.length > 0) {
            setEntrySelectRows(entry, new int[] {created[created.length - 1]});
            fireAdded(entry, created);
        }
        return created;
    }

    /** Creates one row per row of the setter, with its values (no change events, as the platform does). */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] created = new int[setter.getCount()];
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> v : setter.getRow(i).entrySet()) {
                row.set(v.getKey(), v.getValue());
            }
            created[i] = rows.size() - 1;
        }
        if (created.length > 0) {
            fireAdded(entry, created);
        }
        return created;
    }

    private void fireAdded(String entry, int[] rows) {
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entry, rows);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        rows.renumber();
        selectedRows.remove(entry);
        if (current(entry) >= rows.size()) {
            currentRows.put(entry, rows.size() - 1);
        }
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entry, new int[] {row});
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        selectedRows.remove(entry);
        currentRows.remove(entry);
    }

    @Override
    public void moveEntryRowDown(String entry, int row) {
        swap(entry, row, row + 1);
    }

    private void swap(String entry, int a, int b) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (a < 0 || b >= rows.size()) {
            return;
        }
        DynamicObject first = rows.get(a);
        rows.set(a, rows.get(b));
        rows.set(b, first);
        rows.renumber();
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }
}
