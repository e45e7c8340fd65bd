/*
 * Stand-in of the platform's bill view.
 */
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter param, MainEntityType type) {
        super(param, type);
    }

    public String getFormId() {
        return param.getFormId();
    }
}
