// Stand-in for the host platform's API (kd.bos.*): text helpers of the file service.
package kd.bos.fs.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
