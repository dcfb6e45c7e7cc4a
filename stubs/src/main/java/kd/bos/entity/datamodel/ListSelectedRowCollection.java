// Stand-in for the host platform's API (kd.bos.*): the selected rows of a list; plain behaviour for the runner and tests.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
}
