/*
 * Stand-in of the platform's event fired before an operation runs; its source is the operate.
 */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
