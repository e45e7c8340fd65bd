/*
 * Stand-in of the platform's event fired before entry rows are deleted.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.CancelEventArgs;

public class BeforeDeleteRowEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        super(entryProp);
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return (EntryProp) getSource();
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
