// Stand-in for the host platform's API (kd.bos.*): a business event; plain behaviour for the runner and tests.
package kd.bos.bec.model;

public class KDBizEvent {

    private final String eventId;

    public KDBizEvent(String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }
}
