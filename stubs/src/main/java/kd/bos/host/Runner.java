// Stand-in for the host platform's API (kd.bos.*): the runner that plays the host: opens a form of a scenario and routes its steps to the plug-ins; plain behaviour for the runner and tests.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerInitEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Runs a scenario (format: README.md): resets the store and context, seeds the data, opens the form with
 * the plug-ins its metadata registers, routes each step as the platform would, and gives what was shown.
 * When preOpenForm cancels the opening, the form is not opened and every later step is refused.
 */
public class Runner {
    private FormView view;
    private JSONObject form;
    private final List<Object> otherPlugins = new ArrayList<>();
    private final List<DynamicObject> reportRows = new ArrayList<>();
    private boolean refused;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: kd.bos.host.Runner <scenario.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Path.of(args[0])), StandardCharsets.UTF_8);
        JSONObject result = run(JSON.parseObject(text, Feature.OrderedField));
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat));
    }

    public static JSONObject run(JSONObject scenario) {
        return new Runner().runScenario(scenario);
    }

    public JSONObject runScenario(JSONObject scenario) {
        Store.reset();
        Host.reset();
        Recorder.reset();
        JSONObject ctx = scenario.getJSONObject("context");
        if (ctx != null) {
            if (ctx.get("user") != null) {
                Host.userId = ctx.getLongValue("user");
            }
            if (ctx.get("org") != null) {
                Host.orgId = ctx.getLongValue("org");
            }
            if (ctx.get("permOrgs") != null) {
                Host.permOrgs = ctx.getJSONArray("permOrgs").toJavaList(Long.class);
            }
            if (ctx.getJSONObject("settings") != null) {
                Host.settings = ctx.getJSONObject("settings");
            }
        }
        String redis = Host.setting("redis.url");
        if (redis != null) {
            System.setProperty("redis.url", redis);
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                Store.seed(entity, data.getJSONArray(entity));
            }
        }
        JSONArray out = new JSONArray();
        form = scenario.getJSONObject("form");
        if (form != null) {
            try {
                open();
            } catch (Throwable t) {
                exception(t);
            }
            out.add(stepResult("open", Recorder.take()));
        }
        JSONArray steps = scenario.getJSONArray("steps");
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                JSONObject step = steps.getJSONObject(i);
                try {
                    if (refused) {
                        Recorder.add("refused", "the opening was cancelled: no step reaches the form");
                    } else {
                        step(step);
                    }
                } catch (Throwable t) {
                    exception(t);
                }
                out.add(stepResult(step, Recorder.take()));
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("steps", out);
        if (view != null && view.getFormModel() != null && !"list".equals(view.getKind())) {
            result.put("data", Values.out(view.getFormModel().getDataEntity().toJson()));
        }
        JSONObject store = new JSONObject(true);
        JSONArray print = scenario.getJSONArray("print");
        if (print != null) {
            for (int i = 0; i < print.size(); i++) {
                store.put(print.getString(i), Store.dump(print.getString(i)));
            }
        }
        result.put("store", store);
        return result;
    }

    private static JSONObject stepResult(Object step, JSONArray events) {
        JSONObject r = new JSONObject(true);
        r.put("step", step);
        r.put("events", events);
        return r;
    }

    private static void exception(Throwable t) {
        while ((t instanceof InvocationTargetException || t instanceof ExceptionInInitializerError) && t.getCause() != null) {
            t = t.getCause();
        }
        JSONObject ev = new JSONObject(true);
        ev.put("exception", t.getMessage() != null ? t.getMessage() : t.getClass().getName());
        ev.put("class", t.getClass().getSimpleName());
        Recorder.add(ev);
    }

    /** Fires an event on every plug-in of a kind; a plug-in's exception is recorded and the others still run. */
    private <T> void each(Class<T> kind, Consumer<T> event) {
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (kind.isInstance(p)) {
                try {
                    event.accept(kind.cast(p));
                } catch (RuntimeException e) {
                    exception(e);
                }
            }
        }
    }

    // ---------- opening

    private void open() throws Exception {
        String id = form.getString("id");
        String kind = form.getString("kind") == null ? "form" : form.getString("kind");
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        Object pk = form.get("pk");
        FormShowParameter fsp;
        if ("bill".equals(kind)) {
            fsp = new BillShowParameter();
            ((BillShowParameter) fsp).setPkId(pk);
        } else if ("list".equals(kind)) {
            fsp = new ListShowParameter();
            ((ListShowParameter) fsp).setBillFormId(id);
        } else if ("report".equals(kind)) {
            fsp = new ReportShowParameter();
        } else {
            fsp = new FormShowParameter();
        }
        fsp.setFormId(id);
        fsp.setFormName(form.getString("name"));
        fsp.setAppId(form.getString("appId") == null ? "mps" : form.getString("appId"));
        String status = form.getString("status");
        fsp.setStatus(status != null ? OperationStatus.valueOf(status) : (pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW));
        if (form.getJSONObject("customParams") != null) {
            fsp.setCustomParams(form.getJSONObject("customParams"));
        }
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView parent = null;
        String parentId = form.getString("parentFormId");
        if (parentId != null) {
            FormShowParameter pp = new FormShowParameter();
            pp.setFormId(parentId);
            parent = new FormView(parentId, "form", MainEntityType.exists(parentId) ? EntityMetadataCache.getDataEntityType(parentId) : null, pp, null);
        }
        view = new FormView(id, kind, type, fsp, parent);
        JSONArray controls = form.getJSONArray("controls");
        if (controls != null) {
            for (int i = 0; i < controls.size(); i++) {
                view.addExtraControl(controls.getString(i));
            }
        }
        boolean list = "list".equals(kind);
        if (list) {
            view.select(form.getJSONArray("selectedKeys"));
            JSONArray orgs = form.getJSONArray("mainOrgs");
            view.setSelectedMainOrgIds(orgs == null ? null : orgs.toJavaList(Long.class));
            JSONObject cf = form.getJSONObject("controlFilters");
            if (cf != null) {
                for (String k : cf.keySet()) {
                    Object v = cf.get(k);
                    List<Object> values = new ArrayList<>();
                    if (v instanceof Collection) {
                        values.addAll((Collection<?>) v);
                    } else {
                        values.add(v);
                    }
                    view.getControlFilters().setFilter(k, values);
                }
            }
        }
        for (String name : list ? type.getListPlugins() : type.getPlugins()) {
            Object plugin = Class.forName(name).getDeclaredConstructor().newInstance();
            if (plugin instanceof AbstractFormPlugin) {
                view.addPlugin((AbstractFormPlugin) plugin);
            } else {
                otherPlugins.add(plugin);
            }
        }
        if ("report".equals(kind)) {
            setReportRows(form.getJSONArray("reportRows"));
        }
        if (!preOpen()) {
            refused = true;
            view = null;
            return;
        }
        each(AbstractFormPlugin.class, p -> p.initialize());
        EventObject e = new EventObject(view);
        each(AbstractFormPlugin.class, p -> p.registerListener(e));
        if (list) {
            filterContainerInit();
            SetFilterEvent sf = new SetFilterEvent(view);
            each(AbstractListPlugin.class, p -> p.setFilter(sf));
            return;
        }
        FormDataModel model = view.getFormModel();
        if (fsp.getStatus() == OperationStatus.ADDNEW || pk == null) {
            model.createNewData();
            each(AbstractFormPlugin.class, p -> p.afterCreateNewData(e));
        } else {
            DynamicObject loaded = Store.get(id, pk);
            if (loaded == null) {
                Recorder.add("error", "no " + id + " with id " + pk);
                model.createNewData();
            } else {
                model.load(loaded);
            }
        }
        each(AbstractFormPlugin.class, p -> p.afterBindData(e));
        if ("report".equals(kind)) {
            List<CellStyleRule> rules = new ArrayList<>();
            each(AbstractReportFormPlugin.class, p -> p.setCellStyleRules(rules));
            if (!rules.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (CellStyleRule r : rules) {
                    JSONObject j = new JSONObject(true);
                    j.put("field", r.getFieldKey());
                    j.put("foreColor", r.getForeColor());
                    j.put("condition", r.getCondition());
                    arr.add(j);
                }
                Recorder.add("cellStyleRules", arr);
            }
        }
    }

    /** preOpenForm of every plug-in; false (recorded) when one cancels the opening. */
    protected boolean preOpen() {
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(view.getFormShowParameter());
        each(AbstractFormPlugin.class, p -> p.preOpenForm(args));
        if (args.isCancel()) {
            JSONObject ev = new JSONObject(true);
            ev.put("cancel", true);
            ev.put("message", args.getCancelMessage());
            Recorder.add(ev);
            return false;
        }
        return true;
    }

    private void filterContainerInit() {
        FilterContainerInitEvent fe = new FilterContainerInitEvent();
        JSONArray names = form.getJSONArray("filterColumns");
        List<String> fields = new ArrayList<>();
        if (names != null) {
            fields.addAll(names.toJavaList(String.class));
        } else {
            for (IDataEntityProperty p : view.getType().getProperties()) {
                String k = ((DynamicProperty) p).getKind();
                if ("basedata".equals(k) || "mulbasedata".equals(k)) {
                    fields.add(p.getName() + ".id");
                }
            }
        }
        for (String f : fields) {
            CommonFilterColumn c = new CommonFilterColumn();
            c.setFieldName(f);
            fe.getCommonFilterColumns().add(c);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(fe);
        each(AbstractListPlugin.class, p -> p.filterContainerInit(args));
        JSONArray cols = new JSONArray();
        for (FilterColumn c : fe.getCommonFilterColumns()) {
            JSONObject j = new JSONObject(true);
            j.put("field", c.getFieldName());
            j.put("defaults", Values.out(c.getDefaultValues()));
            if (c instanceof CommonFilterColumn && !((CommonFilterColumn) c).getComboItems().isEmpty()) {
                JSONArray items = new JSONArray();
                for (ComboItem item : ((CommonFilterColumn) c).getComboItems()) {
                    JSONObject it = new JSONObject(true);
                    it.put("value", item.getValue());
                    it.put("caption", item.getCaption() == null ? null : item.getCaption().getLocaleValue());
                    items.add(it);
                }
                j.put("items", items);
            }
            cols.add(j);
            if (!c.getDefaultValues().isEmpty() && view.getControlFilters().getFilter(c.getFieldName()) == null) {
                view.getControlFilters().setFilter(c.getFieldName(), new ArrayList<>(c.getDefaultValues()));
            }
        }
        Recorder.add("filterColumns", cols);
    }

    private void setReportRows(JSONArray rows) {
        reportRows.clear();
        if (rows != null) {
            String rowEntity = form.getString("reportRowEntity");
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                DynamicObject o;
                if (rowEntity != null) {
                    o = new DynamicObject(EntityMetadataCache.getDataEntityType(rowEntity));
                    o.fromJson(row);
                } else {
                    o = new DynamicObject();
                    for (Map.Entry<String, Object> e : row.entrySet()) {
                        o.set(e.getKey(), ref(e.getValue()));
                    }
                }
                reportRows.add(o);
            }
        }
        ReportList rl = view.getControl("reportlistap");
        if (rl != null) {
            rl.getReportModel().setRows(reportRows);
        }
    }

    /** {"entity":e,"id":n} is the stored object (an id-only one when absent); other values stay. */
    private static Object ref(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("entity") && ((JSONObject) v).containsKey("id")) {
            JSONObject j = (JSONObject) v;
            DynamicObject o = Store.get(j.getString("entity"), j.getLong("id"));
            if (o == null) {
                o = new DynamicObject(EntityMetadataCache.getDataEntityType(j.getString("entity")));
                o.set("id", j.getLong("id"));
            }
            return o;
        }
        return v;
    }

    // ---------- steps

    private void step(JSONObject step) throws Exception {
        String what = step.getString("do");
        if ("event".equals(what)) {
            event(step);
            return;
        }
        if ("call".equals(what)) {
            call(step);
            return;
        }
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        int row = step.get("row") == null ? -1 : step.getIntValue("row");
        switch (what) {
            case "set":
                focus(step.getString("field"), row);
                view.getModel().setValue(step.getString("field"), step.get("value"), row);
                break;
            case "selectEntry": {
                JSONArray rows = step.getJSONArray("rows");
                int[] r = new int[rows == null ? 0 : rows.size()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rows.getIntValue(i);
                }
                view.getModel().setEntrySelectRows(step.getString("entry"), r);
                break;
            }
            case "addRow":
                view.getModel().createNewEntryRow(step.getString("entry"));
                break;
            case "deleteRow":
                view.getModel().deleteEntryRow(step.getString("entry"), row);
                break;
            case "selectList":
                view.select(step.getJSONArray("keys"));
                break;
            case "click": {
                String key = step.getString("key");
                focus(key, row);
                Control c = view.ensureControl(key);
                EventObject e = new EventObject(c);
                for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                    l.click(e);
                }
                break;
            }
            case "item":
                item(step);
                break;
            case "operate":
                view.operate(step.getString("key"), step.getString("type"), step.getString("entry"));
                break;
            case "f7":
                f7(step.getString("field"), row);
                break;
            case "filterF7":
                filterF7(step.getString("field"));
                break;
            case "confirm":
                confirm(step.getString("result"));
                break;
            case "closeForm":
                closeForm(step);
                break;
            case "hyperlink":
                hyperlink(step.getString("field"), row, step.get("key"));
                break;
            case "dblclick":
                dblclick(row);
                break;
            case "query":
                query(step);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + what);
        }
    }

    /** Puts the focus on the row of the field's entry, as the user's click on that row does. */
    private void focus(String field, int row) {
        if (row < 0 || view.getFormModel() == null) {
            return;
        }
        List<String> path = view.getFormModel().pathOf(field);
        if (path != null && !path.isEmpty()) {
            view.getModel().setEntrySelectRows(path.get(path.size() - 1), new int[] {row});
        } else if (path != null && view.getFormModel().findProperty(field) != null
                && view.getFormModel().findProperty(field).isEntry()) {
            view.getModel().setEntrySelectRows(field, new int[] {row});
        }
    }

    private void item(JSONObject step) {
        String toolbar = step.getString("toolbar") == null ? "toolbarap" : step.getString("toolbar");
        Control tb = view.ensureControl(toolbar);
        ItemClickEvent e = new ItemClickEvent(tb, step.getString("key"), step.getString("operation"));
        Set<ItemClickListener> listeners = new LinkedHashSet<>(tb.getItemClickListeners());
        if ("list".equals(view.getKind())) {
            for (AbstractFormPlugin p : view.getPlugins()) {
                listeners.add(p);
            }
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(e);
        }
        if (step.getString("operation") != null) {
            view.operate(step.getString("operation"), step.getString("type"));
        }
    }

    private void f7(String field, int row) {
        FormDataModel model = view.getFormModel();
        DynamicProperty p = model.findProperty(field);
        if (p == null || p.getRefEntity() == null) {
            throw new IllegalArgumentException("not a base-data field: " + field);
        }
        focus(field, row);
        BasedataEdit c = view.getControl(field);
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_listf7");
        sp.setBillFormId(p.getRefEntity());
        sp.setMultiSelect("mulbasedata".equals(p.getKind()));
        sp.getOpenStyle().setShowType(ShowType.Modal);
        // Unlike the platform, which opens the bos_listf7 list as a modal dialog for the user to
        // pick from, this stub opens nothing: after the beforeF7Select listeners run, it applies
        // their filters to the stored rows of the referenced entity and records the matching ids.
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, p, row, sp);
        for (BeforeF7SelectListener l : new ArrayList<>(c.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        JSONObject ev = new JSONObject(true);
        ev.put("f7", field);
        ev.put("entity", p.getRefEntity());
        if (e.isCancel()) {
            ev.put("cancel", true);
            Recorder.add(ev);
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        FormShowParameter fp = e.getFormShowParameter();
        if (fp instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) fp;
            ev.put("multiSelect", lp.isMultiSelect());
            if (lp.getListFilterParameter() != null) {
                filters.addAll(lp.getListFilterParameter().getQFilters());
            }
        }
        filters.addAll(e.getCustomQFilters());
        filters.removeIf(f -> f == null);
        ev.put("filters", Values.strings(filters));
        ev.put("ids", FormView.ids(Store.query(p.getRefEntity(), "id", filters.toArray(new QFilter[0]))));
        Recorder.add(ev);
    }

    private void filterF7(String field) {
        String base = field.split("\\.")[0];
        DynamicProperty p = view.getType() == null ? null : view.getType().getProperty(base);
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, field);
        each(AbstractListPlugin.class, l -> l.filterContainerBeforeF7Select(e));
        JSONObject ev = new JSONObject(true);
        ev.put("filterF7", field);
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.removeIf(f -> f == null);
        ev.put("filters", Values.strings(filters));
        if (p != null && p.getRefEntity() != null) {
            ev.put("entity", p.getRefEntity());
            ev.put("ids", FormView.ids(Store.query(p.getRefEntity(), "id", filters.toArray(new QFilter[0]))));
        }
        Recorder.add(ev);
    }

    private void confirm(String result) {
        ConfirmCallBackListener l = Recorder.lastConfirm;
        if (l == null) {
            throw new IllegalStateException("no confirm with a callback is shown");
        }
        FormView by = Recorder.lastConfirmBy;
        Recorder.lastConfirm = null;
        MessageBoxResult r = MessageBoxResult.valueOf(result == null ? "Yes" : result);
        l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(by, l.getCallBackId(), r));
    }

    private void closeForm(JSONObject step) {
        FormShowParameter shown = Recorder.lastShown;
        if (shown == null || shown.getCloseCallBack() == null) {
            throw new IllegalStateException("no form with a close callback is shown");
        }
        Recorder.lastShown = null;
        CloseCallBack cb = shown.getCloseCallBack();
        String actionId = step.getString("actionId") != null ? step.getString("actionId") : cb.getActionId();
        Object data = step.get("data") instanceof Integer ? Long.valueOf(step.getIntValue("data")) : step.get("data"); // ids are long, as in "call" args
        cb.getPlugin().closedCallBack(new ClosedCallBackEvent(Recorder.lastShownBy, actionId, data));
    }

    private void hyperlink(String field, int row, Object key) {
        if ("report".equals(view.getKind())) {
            ReportList rl = view.getControl("reportlistap");
            HyperLinkClickEvent e = new HyperLinkClickEvent(rl, field, row);
            for (HyperLinkClickListener l : new ArrayList<>(rl.getHyperClickListeners())) {
                l.hyperLinkClick(e);
            }
            return;
        }
        Object pk = key;
        if (pk == null) {
            List<DynamicObject> rows = Store.all(view.getFormId());
            pk = row >= 0 && row < rows.size() ? rows.get(row).getPkValue() : null;
        } else if (pk instanceof Number) {
            pk = ((Number) pk).longValue();
        }
        BillList bl = view.getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(bl, field, row, new ListSelectedRow(pk)));
        each(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        // When no plug-in cancels the hyperlink, the platform opens the clicked bill, but this
        // stub opens no form and only records the field and the primary key.
        if (!args.isCancel()) {
            JSONObject ev = new JSONObject(true);
            ev.put("hyperlink", field);
            ev.put("pk", pk);
            Recorder.add(ev);
        }
    }

    private void dblclick(int row) {
        ReportList rl = view.getControl("reportlistap");
        if (rl == null) {
            throw new IllegalStateException("the form has no report list");
        }
        RowClickEvent e = new RowClickEvent(rl, row);
        for (RowClickEventListener l : new ArrayList<>(rl.getRowClickListeners())) {
            l.entryRowDoubleClick(e);
        }
    }

    /** A report query: the filter holds the model's header values, overridden by the step's; then beforeQuery and afterQuery. */
    private void query(JSONObject step) {
        FormDataModel model = view.getFormModel();
        ReportQueryParam qp = new ReportQueryParam();
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (!((DynamicProperty) p).isEntry() && !"id".equals(p.getName())) {
                qp.getFilter().addFilterItem(p.getName(), data.get(p.getName()));
            }
        }
        JSONObject filter = step.getJSONObject("filter");
        if (filter != null) {
            DynamicObject scratch = new DynamicObject(data.getDynamicObjectType());
            for (String k : filter.keySet()) {
                if (data.getDynamicObjectType().getProperty(k) != null) {
                    scratch.set(k, filter.get(k));
                    qp.getFilter().addFilterItem(k, scratch.get(k));
                } else {
                    qp.getFilter().addFilterItem(k, ref(filter.get(k)));
                }
            }
        }
        if (step.getJSONArray("rows") != null) {
            setReportRows(step.getJSONArray("rows"));
        }
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(qp);
            }
        }
        JSONObject ev = new JSONObject(true);
        ev.put("query", Values.out(qp.getFilter().getItems()));
        if (qp.getCustomParam() != null && !qp.getCustomParam().isEmpty()) {
            ev.put("customParams", Values.out(qp.getCustomParam()));
        }
        ev.put("rows", reportRows.size());
        Recorder.add(ev);
        for (AbstractFormPlugin p : new ArrayList<>(view.getPlugins())) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(qp);
            }
        }
    }

    /**
     * A business event to the event plug-ins that the metadata of "entity" subscribes, else to the plug-in
     * named by "plugin", else to the form's event plug-ins.
     */
    private void event(JSONObject step) throws Exception {
        List<Object> targets = new ArrayList<>();
        if (step.getString("entity") != null) {
            for (String name : EntityMetadataCache.getDataEntityType(step.getString("entity")).getPlugins()) {
                targets.add(Class.forName(name).getDeclaredConstructor().newInstance());
            }
        } else if (step.getString("plugin") != null) {
            targets.add(Class.forName(step.getString("plugin")).getDeclaredConstructor().newInstance());
        } else {
            targets.addAll(otherPlugins);
            if (view != null) {
                targets.addAll(view.getPlugins());
            }
        }
        JSONArray keys = step.getJSONArray("keys");
        List<String> businessKeys = keys == null ? new ArrayList<>() : keys.toJavaList(String.class);
        String eventId = step.getString("eventId") == null ? "1" : step.getString("eventId");
        EntityEvent ev = new EntityEvent(step.getString("operation"), businessKeys, eventId);
        for (Object t : targets) {
            if (t instanceof IEventServicePlugin) {
                Recorder.add("eventResult", ((IEventServicePlugin) t).handleEvent(ev));
            }
        }
    }

    /**
     * A public method, by name and argument count, on "class" (static, the open form's plug-in of it, or a new
     * instance of a class that is no form plug-in) or on the form's plug-ins.
     */
    private void call(JSONObject step) throws Exception {
        String name = step.getString("method");
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        String cls = step.getString("class") != null ? step.getString("class") : step.getString("plugin");
        List<Object> candidates = new ArrayList<>();
        Class<?> target = null;
        if (cls != null) {
            target = Class.forName(cls);
            if (view != null) {
                for (AbstractFormPlugin p : view.getPlugins()) {
                    if (target.isInstance(p)) {
                        candidates.add(p);
                    }
                }
            }
            for (Object p : otherPlugins) {
                if (target.isInstance(p)) {
                    candidates.add(p);
                }
            }
        } else if (view != null) {
            candidates.addAll(view.getPlugins());
            candidates.addAll(otherPlugins);
        }
        Method method = null;
        Object instance = null;
        for (Object c : candidates) {
            method = find(c.getClass(), name, args.size());
            if (method != null) {
                instance = c;
                break;
            }
        }
        if (method == null && target != null) {
            method = find(target, name, args.size());
            if (method != null && !Modifier.isStatic(method.getModifiers())) {
                if (AbstractFormPlugin.class.isAssignableFrom(target)) {
                    throw new IllegalArgumentException("a form plug-in is called only as a plug-in of the open form: " + cls);
                }
                instance = target.getDeclaredConstructor().newInstance();
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = arg(types[i], args.get(i));
        }
        Object r = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : instance, values);
        if (method.getReturnType() != void.class) {
            Recorder.add("result", r);
        }
    }

    private static Method find(Class<?> c, String name, int count) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count) {
                return m;
            }
        }
        return null;
    }

    /** Scenario value to a parameter: "$view"/"$model", {"entity","id"} objects, ids as Long in collections. */
    private Object arg(Class<?> t, Object v) {
        if ("$view".equals(v) || (v == null && IFormView.class.isAssignableFrom(t))) {
            return view;
        }
        if ("$model".equals(v) || (v == null && IDataModel.class.isAssignableFrom(t))) {
            return view == null ? null : view.getModel();
        }
        if (v == null) {
            return null;
        }
        if (t == long.class || t == Long.class) {
            return ((Number) (v instanceof Number ? v : Long.valueOf(v.toString()))).longValue();
        }
        if (t == int.class || t == Integer.class) {
            return ((Number) (v instanceof Number ? v : Integer.valueOf(v.toString()))).intValue();
        }
        if (t == boolean.class || t == Boolean.class) {
            return Boolean.valueOf(v.toString());
        }
        if (t == String.class) {
            return v.toString();
        }
        if (DynamicObject.class.isAssignableFrom(t)) {
            return ref(v);
        }
        if (v instanceof Collection && (Collection.class.isAssignableFrom(t) || t == Object.class)) {
            Collection<Object> c = Set.class.isAssignableFrom(t) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                c.add(o instanceof Integer ? Long.valueOf((Integer) o) : ref(o));
            }
            return c;
        }
        return v;
    }
}
