/*
 * Stand-in of the platform's base-data field control. A click opens its picker (F7): a list of
 * the referenced entity (for a typed reference, the entity its type field holds), after
 * beforeF7Select has let every listener filter or cancel it.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    @Override
    public void click() {
        super.click();
        openF7(null);
    }

    /** Opens the picker; sourceMethod names a typing or lookup path, null for the list. */
    public void openF7(String sourceMethod) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DynamicProperty prop = (DynamicProperty) model.getProperty(getKey());
        int row = model.rowOf(getKey());
        ListShowParameter param = ShowFormHelper.createShowListForm(prop.getRefEntity(model.holder(getKey(), row)), false);
        param.setF7Field(getKey(), row);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, prop, row, param, sourceMethod);
        for (BeforeF7SelectListener l : f7Listeners) {
            l.beforeF7Select(evt);
        }
        if (!evt.isCancel()) {
            view.showForm(param);
        }
    }
}
