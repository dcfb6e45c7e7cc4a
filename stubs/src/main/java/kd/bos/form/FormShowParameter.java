// Stand-in for the host platform's API (kd.bos.*): parameters of a form to show; plain behaviour for the runner and tests.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String formName;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;

    /** Platform helper: "formId" names the form, every other entry becomes a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if ("formId".equals(e.getKey())) {
                    p.setFormId(e.getValue() == null ? null : e.getValue().toString());
                } else {
                    p.setCustomParam(e.getKey(), e.getValue());
                }
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName == null ? formId : formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
