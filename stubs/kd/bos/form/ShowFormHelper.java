/*
 * Stand-in of the platform's helper that builds list show parameters.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(formId);
        param.setMultiSelect(isMultiSelect);
        return param;
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(formId, isMultiSelect);
    }
}
