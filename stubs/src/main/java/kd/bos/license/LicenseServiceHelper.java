// Stand-in for the host platform's API (kd.bos.*): the licence service; this stand-in ALWAYS refuses, for the runner and tests.
package kd.bos.license;

/**
 * No licence can be had here: every check is refused with a message naming the app and the
 * business object. No key, setting, property or date changes this.
 */
public class LicenseServiceHelper {

    public static LicenseCheckResult checkByAppAndBizObj(String appNumber, String entityNumber) {
        return new LicenseCheckResult(false, "No licence for app " + appNumber + ", business object " + entityNumber
                + ": the licence service of this stand-in refuses every check.");
    }
}
