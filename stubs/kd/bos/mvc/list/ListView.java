/*
 * Stand-in of the platform's list view: its bill form and the rows the user selected.
 */
package kd.bos.mvc.list;

import java.util.Arrays;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;

public class ListView extends FormView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(ListShowParameter param) {
        super(param, null);
    }

    public String getBillFormId() {
        String billFormId = ((ListShowParameter) param).getBillFormId();
        return billFormId == null ? param.getFormId() : billFormId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects rows of the list. */
    public void selectRows(ListSelectedRow... rows) {
        selectedRows.clear();
        selectedRows.addAll(Arrays.asList(rows));
    }
}
