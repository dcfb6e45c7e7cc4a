// Stand-in for the host platform's API (kd.bos.*): reads a data entity back from its JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class DataEntitySerializer {

    public static Object deSerializerFromString(String text, Class<?> type) {
        return JSON.parseObject(text, type);
    }
}
