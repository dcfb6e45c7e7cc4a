// Stand-in for the host platform's API (kd.bos.*): arguments after entry rows were deleted; plain behaviour for the runner and tests.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexes;

    public AfterDeleteRowEventArgs(String entryKey, int[] rowIndexes) {
        this.entryKey = entryKey;
        this.rowIndexes = rowIndexes;
    }
}
