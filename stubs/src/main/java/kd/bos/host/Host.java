// Stand-in for the host platform: the run's context (user, org, permitted orgs, settings), set by the runner or a test.
package kd.bos.host;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class Host {

    public static long userId = 1L;
    public static long orgId = 100L;
    /** The orgs the user may use; null means every org. */
    public static List<Long> permOrgs;
    public static JSONObject settings = new JSONObject();

    public static void reset() {
        userId = 1L;
        orgId = 100L;
        permOrgs = null;
        settings = new JSONObject();
    }

    public static String setting(String key) {
        return settings.getString(key);
    }
}
