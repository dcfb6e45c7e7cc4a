// Stand-in for the host platform's API (kd.bos.*): the developer-portal app look-up; plain behaviour for the runner and tests.
package kd.bos.servicehelper.devportal;

/**
 * Gives an application's id from its number. No app registry is kept: the id is derived from the
 * number itself ("app_" + number), so the same number always gives the same id.
 */
public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        if (appNumber == null) {
            return null;
        }
        return "app_" + appNumber;
    }
}
