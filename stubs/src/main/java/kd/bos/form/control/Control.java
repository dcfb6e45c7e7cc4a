// Stand-in for the host platform's API (kd.bos.*): a control of a form; plain behaviour for the runner and tests.
package kd.bos.form.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.Recorder;

public class Control {
    protected final String key;
    protected final IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    protected void recordMustInput(boolean mustInput, String field) {
        JSONObject ev = new JSONObject(true);
        ev.put("mustInput", mustInput);
        JSONArray keys = new JSONArray();
        keys.add(field);
        ev.put("keys", keys);
        if (!field.equals(key)) {
            ev.put("control", key);
        }
        Recorder.add(ev);
    }
}
