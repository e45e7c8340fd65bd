/*
 * Stand-in of the platform's parameter of a list to show. A picker (F7) list also remembers the
 * field and row it fills; rows lists what the host shows under its filters.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean multiSelect;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String f7Field;
    private int f7Row = -1;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getF7Field() {
        return f7Field;
    }

    public int getF7Row() {
        return f7Row;
    }

    public void setF7Field(String f7Field, int f7Row) {
        this.f7Field = f7Field;
        this.f7Row = f7Row;
    }

    /** The stored records of the bill form that pass every filter of the list. */
    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>(listFilterParameter.getQFilters());
        filters.add(listFilterParameter.getFilter());
        return DataStore.loadAll(billFormId, filters.toArray(new QFilter[0]));
    }
}
