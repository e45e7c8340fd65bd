/*
 * Stand-in of the platform's event fired before a form closes.
 */
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {

    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
