// Stand-in for the host platform's API (kd.bos.*): the distributed sessionless cache; an in-process map for the runner and tests.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory with their expiry time (the project only puts them).
 */
public class DistributeSessionlessCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        if (value == null) {
            values.remove(key);
            expiries.remove(key);
            return;
        }
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }
}
