// Stand-in for the host platform's API (kd.bos.*): the cache configuration keys; plain behaviour for the runner and tests.
package kd.bos.cache;

/**
 * Names the system property that holds a sessionless cache's Redis url:
 * "redis.url" for the default region, "redis.url.<region>" for a named one.
 */
public class CacheConfigKeys {

    public static String getSessionlessConfigKey(String region) {
        if (region == null) {
            return "redis.url";
        }
        return "redis.url." + region;
    }
}
