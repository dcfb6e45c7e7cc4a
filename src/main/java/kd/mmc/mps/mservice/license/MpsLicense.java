/*
 * Form plugins get a default pre-open check from this interface. It asks the licence service
 * whether the "mps" app licenses the form being opened and, if there is no licence, cancels the
 * opening with the service's message.
 */
package kd.mmc.mps.mservice.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.LicenseCheckResult;
import kd.bos.license.LicenseServiceHelper;

/**
 * 生产排程许可校验
 */
public interface MpsLicense {

    /**
     * 打开界面前校验本应用的许可，没有许可则取消打开并提示原因
     */
    default void mpsPreOpen(PreOpenFormEventArgs e) {
        String entity = e.getFormShowParameter().getFormId();
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("mps", entity);
        if (!result.hasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
    }
}
