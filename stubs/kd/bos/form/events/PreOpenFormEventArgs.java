/*
 * Stand-in of the platform's event fired before a form opens; its source is the show parameter.
 */
package kd.bos.form.events;

public class PreOpenFormEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
