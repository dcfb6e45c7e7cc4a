// Stand-in for the host platform's API (kd.bos.*): the view of a form opened by the runner: records what it shows, runs operations; plain behaviour for the runner and tests.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

public class FormView implements IListView {
    private final String formId;
    private final String kind;
    private final MainEntityType type;
    private final FormDataModel model;
    private final FormShowParameter showParameter;
    private final FormView parent;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> extraControls = new HashSet<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Long> selectedMainOrgIds = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();

    /** kind: form, bill, list or report; type: the form's (or the list's entity) type, may be null. */
    public FormView(String formId, String kind, MainEntityType type, FormShowParameter showParameter, FormView parent) {
        this.formId = formId;
        this.kind = kind;
        this.type = type;
        this.model = type == null ? null : new FormDataModel(type);
        this.showParameter = showParameter;
        this.parent = parent;
    }

    public String getKind() {
        return kind;
    }

    public MainEntityType getType() {
        return type;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
        plugin.setView(this);
        if (model != null) {
            model.addDataModelListener(plugin);
        }
    }

    public FormDataModel getFormModel() {
        return model;
    }

    public void addExtraControl(String key) {
        extraControls.add(key);
    }

    // ---------- IFormView

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    /** The control of that key, created as a plain control (a button) when the form knows no other. */
    public Control ensureControl(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Control(key, this);
            controls.put(key, c);
        }
        return c;
    }

    /**
     * Here a control's class is picked from the form kind, fixed keys and the model property's
     * kind, where the platform builds controls from the form's designed metadata; a key with no
     * such property and no extra entry gives null.
     */
    private Control createControl(String key) {
        if ("list".equals(kind) && "billlistap".equals(key)) {
            return new BillList(key, this);
        }
        if ("report".equals(kind) && "reportlistap".equals(key)) {
            return new ReportList(key, this);
        }
        if (key.startsWith("toolbar") || "tbmain".equals(key)) {
            return new Toolbar(key, this);
        }
        DynamicProperty p = model == null ? null : model.findProperty(key);
        if (p != null && !"id".equals(key)) {
            switch (p.getKind()) {
                case "entry":
                    return new EntryGrid(key, this);
                case "basedata":
                case "mulbasedata":
                    return new BasedataEdit(key, this);
                case "decimal":
                case "integer":
                case "long":
                    return new DecimalEdit(key, this);
                default:
                    return new TextEdit(key, this);
            }
        }
        if (extraControls.contains(key)) {
            return new Control(key, this);
        }
        return null;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public void showTipNotification(String message) {
        // Notifications only append an event to Recorder; unlike the platform, nothing is shown to
        // a user.
        Recorder.add("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        Recorder.add("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Recorder.add("success", message);
    }

    @Override
    public void showMessage(String message) {
        Recorder.add("message", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, null, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        // Unlike the platform, no box opens and confirmCallBack is never called from here; the
        // listener and this view are only kept in Recorder.lastConfirm and Recorder.lastConfirmBy.
        JSONObject ev = new JSONObject(true);
        ev.put("confirm", message);
        ev.put("options", options == null ? null : options.name());
        if (confirmType != null) {
            ev.put("type", confirmType.name());
        }
        if (listener != null) {
            ev.put("callback", listener.getCallBackId());
            Recorder.lastConfirm = listener;
            Recorder.lastConfirmBy = this;
        }
        Recorder.add(ev);
    }

    @Override
    public void showForm(FormShowParameter p) {
        // No child form opens and no closedCallBack follows, unlike the platform; the parameter
        // and this view go into Recorder.lastShown and Recorder.lastShownBy only when a close
        // callback is set.
        JSONObject s = new JSONObject(true);
        s.put("formId", p.getFormId());
        s.put("showType", p.getOpenStyle().getShowType() == null ? null : p.getOpenStyle().getShowType().name());
        if (p instanceof BillShowParameter) {
            s.put("status", p.getStatus() == null ? null : p.getStatus().name());
            s.put("pkId", Values.out(((BillShowParameter) p).getPkId()));
        }
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            s.put("filters", Values.strings(lp.getListFilterParameter() == null ? null : lp.getListFilterParameter().getQFilters()));
            s.put("multiSelect", lp.isMultiSelect());
        }
        if (p instanceof ReportShowParameter && ((ReportShowParameter) p).getQueryParam() != null) {
            s.put("queryFilter", Values.out(((ReportShowParameter) p).getQueryParam().getFilter().getItems()));
        }
        if (!p.getCustomParams().isEmpty()) {
            s.put("params", Values.out(p.getCustomParams()));
        }
        if (p.getCloseCallBack() != null) {
            s.put("callback", p.getCloseCallBack().getActionId());
            Recorder.lastShown = p;
            Recorder.lastShownBy = this;
        }
        JSONObject ev = new JSONObject(true);
        ev.put("show", s);
        Recorder.add(ev);
    }

    @Override
    public void showLoading(LocaleString message) {
        Recorder.add("loading", message == null ? null : message.getLocaleValue());
    }

    @Override
    public void hideLoading() {
        Recorder.add("hideLoading", true);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Recorder.add("operationResult", result == null ? null : resultJson(result));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        Recorder.add("invoke", operateKey);
        return operate(operateKey, null);
    }

    @Override
    public void updateView(String key) {
        // The event is only recorded; the client is not refreshed from the model as on the
        // platform.
        Recorder.add("updateView", key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility and enabled state are only recorded, not stored on any control.
        JSONObject ev = new JSONObject(true);
        ev.put("visible", visible);
        ev.put("keys", Values.out(keys));
        Recorder.add(ev);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        JSONObject ev = new JSONObject(true);
        ev.put("enable", enable);
        ev.put("keys", Values.out(keys));
        Recorder.add(ev);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        JSONObject ev = new JSONObject(true);
        ev.put("enable", enable);
        ev.put("row", row);
        ev.put("keys", Values.out(keys));
        Recorder.add(ev);
    }

    @Override
    public void close() {
        // The event is only recorded; unlike the platform, the view stays open and the parent gets
        // no closedCallBack, and returnDataToParent below likewise only records the data.
        Recorder.add("close", true);
    }

    @Override
    public void returnDataToParent(Object data) {
        Recorder.add("returnData", data);
    }

    @Override
    public void download(String url) {
        Recorder.add("download", url);
    }

    // ---------- IListView

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public void select(List<?> keys) {
        selectedRows.clear();
        if (keys != null) {
            for (Object k : keys) {
                Object pk = k instanceof Number ? Long.valueOf(((Number) k).longValue())
                        : (k != null && String.valueOf(k).matches("-?\\d+") ? Long.valueOf(String.valueOf(k)) : k);
                selectedRows.add(new ListSelectedRow(pk));
            }
        }
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        return new ArrayList<>(selectedMainOrgIds);
    }

    public void setSelectedMainOrgIds(List<Long> ids) {
        selectedMainOrgIds.clear();
        if (ids != null) {
            selectedMainOrgIds.addAll(ids);
        }
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    // ---------- operations

    private static String defaultType(String key) {
        // Operation types come from this fixed list of keys, where the platform reads each
        // operation's type from the form's metadata, so any other key runs as donothing unless
        // opType is given.
        switch (key) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
            case "refresh":
            case "new":
            case "close":
            case "newentry":
                return key;
            default:
                return "donothing";
        }
    }

    public OperationResult operate(String key, String opType) {
        return operate(key, opType, null);
    }

    /**
     * Runs an operation as the platform does: beforeDoOperation, the plain operation unless cancelled, afterDoOperation;
     * entry: the entry that a newentry operation adds its row to.
     */
    public OperationResult operate(String key, String opType, String entry) {
        String t = opType != null ? opType : defaultType(key);
        FormOperate op = new FormOperate(key, t, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        JSONObject ev = new JSONObject(true);
        ev.put("operation", key);
        ev.put("type", t);
        if (!op.getOption().getVariables().isEmpty()) {
            ev.put("option", Values.out(op.getOption().getVariables()));
        }
        if (before.isCancel()) {
            ev.put("cancel", true);
            Recorder.add(ev);
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        // The plain operation skips the platform's validations and permission checks, so it always
        // reports success.
        OperationResult r = plain(t, entry);
        ev.put("success", r.isSuccess());
        ev.put("pks", Values.out(r.getSuccessPkIds()));
        Recorder.add(ev);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, r);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return r;
    }

    private OperationResult plain(String t, String entry) {
        boolean list = "list".equals(kind);
        boolean bill = "bill".equals(kind);
        List<Object> pks = new ArrayList<>();
        switch (t) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                if (list) {
                    for (ListSelectedRow row : selectedRows) {
                        DynamicObject o = Store.get(formId, row.getPrimaryKeyValue());
                        if (o != null) {
                            setStatus(o, t);
                            Store.save(o);
                            pks.add(o.getPkValue());
                        }
                    }
                } else if (bill && model != null) {
                    DynamicObject o = model.getDataEntity(true);
                    setStatus(o, t);
                    Store.save(o);
                    pks.add(o.getPkValue());
                }
                break;
            case "delete":
                if (list) {
                    for (ListSelectedRow row : selectedRows) {
                        Store.delete(formId, row.getPrimaryKeyValue());
                        pks.add(row.getPrimaryKeyValue());
                    }
                    selectedRows.clear();
                } else if (bill && model != null && hasPk(model.getDataEntity())) {
                    Object pk = model.getDataEntity().getPkValue();
                    Store.delete(formId, pk);
                    pks.add(pk);
                }
                break;
            case "newentry":
                // Unlike the platform, which takes the entry from the operation's settings, the
                // entry must be passed in here.
                if (entry == null || model == null) {
                    throw new IllegalArgumentException("a newentry operation needs the entry it adds a row to");
                }
                model.createNewEntryRow(entry);
                break;
            case "refresh":
                if (!list && model != null && hasPk(model.getDataEntity())) {
                    DynamicObject o = Store.get(formId, model.getDataEntity().getPkValue());
                    if (o != null) {
                        model.load(o);
                        EventObject e = new EventObject(this);
                        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                            p.afterBindData(e);
                        }
                    }
                }
                break;
            default:
                if (list) {
                    for (ListSelectedRow row : selectedRows) {
                        pks.add(row.getPrimaryKeyValue());
                    }
                } else if (model != null && hasPk(model.getDataEntity())) {
                    pks.add(model.getDataEntity().getPkValue());
                }
                break;
        }
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        r.setSuccessPkIds(pks);
        return r;
    }

    private static boolean hasPk(DynamicObject o) {
        if (o == null || !o.containsProperty("id")) {
            return false;
        }
        Object pk = o.getPkValue();
        return pk != null && !Long.valueOf(0L).equals(pk);
    }

    private static void setStatus(DynamicObject o, String t) {
        if (!o.containsProperty("billstatus")) {
            return;
        }
        if ("submit".equals(t)) {
            o.set("billstatus", "B");
        } else if ("audit".equals(t)) {
            o.set("billstatus", "C");
        } else if ("unaudit".equals(t)) {
            o.set("billstatus", "A");
        }
    }

    public static JSONObject resultJson(OperationResult r) {
        JSONObject json = new JSONObject(true);
        json.put("success", r.isSuccess());
        json.put("pks", Values.out(r.getSuccessPkIds()));
        if (r.getMessage() != null) {
            json.put("message", r.getMessage());
        }
        return json;
    }

    /** Ids as the store's queries give them, for printing. */
    static JSONArray ids(List<DynamicObject> rows) {
        JSONArray ids = new JSONArray();
        for (DynamicObject row : rows) {
            ids.add(Values.out(row.get("id")));
        }
        return ids;
    }
}
