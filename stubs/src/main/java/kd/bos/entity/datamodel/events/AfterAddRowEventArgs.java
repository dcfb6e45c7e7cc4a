// Stand-in for the host platform's API (kd.bos.*): arguments after entry rows were added; plain behaviour for the runner and tests.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexes;

    public AfterAddRowEventArgs(String entryKey, int[] rowIndexes) {
        this.entryKey = entryKey;
        this.rowIndexes = rowIndexes;
    }
}
