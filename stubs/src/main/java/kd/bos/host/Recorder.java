// Stand-in for the host platform's API (kd.bos.*): the record of what open forms showed (the runner prints it per step); plain behaviour for the runner and tests.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;

public class Recorder {
    private static final List<JSONObject> EVENTS = new ArrayList<>();
    /** The last form shown with a close callback, and the view that showed it. */
    public static FormShowParameter lastShown;
    public static FormView lastShownBy;
    /** The last confirm with a callback, and the view that showed it. */
    public static ConfirmCallBackListener lastConfirm;
    public static FormView lastConfirmBy;

    public static synchronized void reset() {
        EVENTS.clear();
        lastShown = null;
        lastShownBy = null;
        lastConfirm = null;
        lastConfirmBy = null;
    }

    public static synchronized void add(JSONObject event) {
        EVENTS.add(event);
    }

    public static void add(String key, Object value) {
        JSONObject ev = new JSONObject(true);
        ev.put(key, Values.out(value));
        add(ev);
    }

    /** The events recorded since the last call. */
    public static synchronized JSONArray take() {
        JSONArray events = new JSONArray();
        events.addAll(EVENTS);
        EVENTS.clear();
        return events;
    }
}
