/*
 * Stand-in of the platform's event fired when the client posts a field value back.
 */
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;
    private final int rowIndex;
    private final Object value;

    public BeforeFieldPostBackEvent(Object source, int rowIndex, Object value) {
        super(source);
        this.rowIndex = rowIndex;
        this.value = value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue() {
        return value;
    }
}
