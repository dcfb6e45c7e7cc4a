// Stand-in for the host platform's API (kd.bos.*): the cache factory; plain behaviour for the runner and tests.
package kd.bos.cache;

public class CacheFactory {

    private static final CommonCacheFactory COMMON = new CommonCacheFactory();

    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }
}
