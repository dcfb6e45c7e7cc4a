// Stand-in for the host platform's API (kd.bos.*): loads entity and form metadata from metadata/<id>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            type = new MainEntityType(id, JSON.parseObject(read(id)));
            TYPES.put(id, type);
        }
        return type;
    }

    private static String read(String id) {
        // Metadata is read only from the classpath file metadata/<id>.json and kept in the map for
        // the life of the JVM. A missing file throws KDBizException. The platform reads its
        // deployed entity metadata instead.
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new KDBizException("No metadata for entity " + id);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
