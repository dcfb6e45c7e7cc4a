// Stand-in for the host platform's API (kd.bos.*): a data mutex (lock on a data object for an operation); plain behaviour for the runner and tests.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface DataMutex extends Closeable {

    /** Takes the lock on (entity, id) for the operation; false when another holder has it. */
    boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict);

    /** Gives back the lock on (entity, id) held for that operation; false when it is not held so. */
    boolean release(String dataObjId, String entityKey, String operationKey);

    /** The holder of the lock on (entity, id): id, groupid, entitykey, operationkey, userid, time; or null. */
    Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);

    @Override
    void close() throws IOException;
}
