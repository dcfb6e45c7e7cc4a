// Stand-in for the host platform's API (kd.bos.*): the view of an open form; plain behaviour for the runner and tests.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    String getFormId();

    IDataModel getModel();

    /** The control of that key, or null when the form has none. */
    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IFormView getParentView();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void showLoading(LocaleString message);

    void hideLoading();

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operateKey);

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void close();

    void returnDataToParent(Object data);

    void download(String url);
}
