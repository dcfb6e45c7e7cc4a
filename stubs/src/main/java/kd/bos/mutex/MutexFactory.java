// Stand-in for the host platform's API (kd.bos.*): the mutex factory; an in-process static lock table for the runner and tests.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Host;

public class MutexFactory {

    /** entity + "#" + id -> the holder's info. Shared by every mutex handle of the process. */
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex createDataMutex() {
        return new LocalDataMutex();
    }

    private static String key(String dataObjId, String entityKey) {
        return entityKey + "#" + dataObjId;
    }

    private static class LocalDataMutex implements DataMutex {

        @Override
        public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
            Map<String, String> info = new HashMap<>();
            info.put("id", dataObjId);
            info.put("groupid", groupId);
            info.put("entitykey", entityKey);
            info.put("operationkey", operationKey);
            info.put("userid", String.valueOf(Host.userId));
            info.put("time", String.valueOf(System.currentTimeMillis()));
            return LOCKS.putIfAbsent(key(dataObjId, entityKey), info) == null;
        }

        @Override
        public boolean release(String dataObjId, String entityKey, String operationKey) {
            String k = key(dataObjId, entityKey);
            Map<String, String> info = LOCKS.get(k);
            if (info == null || !String.valueOf(operationKey).equals(info.get("operationkey"))) {
                return false;
            }
            return LOCKS.remove(k, info);
        }

        @Override
        public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
            Map<String, String> info = LOCKS.get(key(dataObjId, entityKey));
            return info == null ? null : new HashMap<>(info);
        }

        @Override
        public void close() {
            // locks outlive the handle until released, as on the platform
        }
    }
}
