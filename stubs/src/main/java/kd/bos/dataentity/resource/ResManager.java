// Stand-in for the host platform's API (kd.bos.*): resource texts; one language here, so the given text itself.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
