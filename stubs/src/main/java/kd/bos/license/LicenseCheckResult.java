// Stand-in for the host platform's API (kd.bos.*): the result of a licence check; plain behaviour for the runner and tests.
package kd.bos.license;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;

    LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean hasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
