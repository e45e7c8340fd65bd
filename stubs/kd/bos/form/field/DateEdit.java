/*
 * Stand-in of the platform's date field control with its earliest date.
 */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;

public class DateEdit extends FieldEdit {

    private Date minDate;

    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }
}
