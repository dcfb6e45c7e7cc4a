// Stand-in for the host platform's API (kd.bos.*): the common cache factory; plain behaviour for the runner and tests.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one in-process sessionless cache per region.
 */
public class CommonCacheFactory {

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, boolean shared) {
        return caches.computeIfAbsent(region == null ? "" : region, r -> new DistributeSessionlessCache());
    }
}
