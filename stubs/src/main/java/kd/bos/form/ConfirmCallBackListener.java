// Stand-in for the host platform's API (kd.bos.*): callback of a confirm box; plain behaviour for the runner and tests.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;
    private IFormView view;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
