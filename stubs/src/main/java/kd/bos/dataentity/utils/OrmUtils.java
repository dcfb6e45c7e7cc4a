// Stand-in for the host platform's API (kd.bos.*): the data entity type of a Java class (here the class itself).
package kd.bos.dataentity.utils;

public class OrmUtils {

    public static Class<?> getDataEntityType(Class<?> type) {
        return type;
    }
}
