// Stand-in for the host platform's API (kd.bos.*): an entity business event (an operation on objects of an entity); plain behaviour for the runner and tests.
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(String operation, List<String> businesskeys, String eventId) {
        super(eventId);
        this.operation = operation;
        this.businesskeys = businesskeys == null ? new ArrayList<>() : businesskeys;
    }

    public String getOperation() {
        return operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
