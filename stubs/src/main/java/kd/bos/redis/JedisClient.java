// Stand-in for the host platform's API (kd.bos.*): a Redis client; hands on to the jedis library and a real redis-server.
package kd.bos.redis;

import redis.clients.jedis.JedisPooled;

/**
 * A Redis client of the platform, handing each call on to a jedis pool for one server.
 * The pool is shared per url (see RedisFactory); close() gives nothing back to close because
 * each call borrows and returns its own connection.
 */
public class JedisClient {

    private final JedisPooled jedis;

    JedisClient(JedisPooled jedis) {
        this.jedis = jedis;
    }

    public String set(String key, String value) {
        return jedis.set(key, value);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public void close() {
        // connections are returned to the pool after every call
    }
}
