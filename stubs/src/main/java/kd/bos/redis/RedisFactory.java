// Stand-in for the host platform's API (kd.bos.*): the Redis client factory; hands on to jedis and a real redis-server at the given url.
package kd.bos.redis;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPooled;

/**
 * Gives a client for a url of the form redis://host:port (port 6379 when left out).
 * The url comes from a system property (see kd.bos.cache.CacheConfigKeys); none is built in.
 */
public class RedisFactory {

    private static final Map<String, JedisPooled> POOLS = new ConcurrentHashMap<>();

    public static JedisClient getJedisClient(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("No Redis url: set the system property redis.url (e.g. -Dredis.url=redis://<host>:<port>).");
        }
        JedisPooled pool = POOLS.computeIfAbsent(url.trim(), u -> {
            URI uri = URI.create(u);
            if (uri.getHost() == null) {
                throw new IllegalArgumentException("Redis url without a host: " + u);
            }
            int port = uri.getPort() < 0 ? 6379 : uri.getPort();
            return new JedisPooled(uri.getHost(), port);
        });
        return new JedisClient(pool);
    }
}
