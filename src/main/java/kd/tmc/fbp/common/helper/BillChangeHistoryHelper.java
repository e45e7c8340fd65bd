package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;

/**
 * Views of a bill's change history.
 */
public class BillChangeHistoryHelper {

    /**
     * When the form shows a history version (custom parameter historyid, a stored record of the
     * same bill), its entry rows replace the form's; true when they did.
     */
    public static boolean loadEntrysInfo(IFormView view) {
        Object historyId = view.getFormShowParameter().getCustomParam("historyid");
        if (historyId == null) {
            return false;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DynamicObject history = TmcDataServiceHelper.loadSingle(historyId, model.getDataEntityType().getName());
        for (DynamicProperty prop : model.getDataEntityType().getFields()) {
            if (prop instanceof EntryProp) {
                model.getEntryEntity(prop.getName()).clear();
                model.getEntryEntity(prop.getName()).addAll(history.getDynamicObjectCollection(prop.getName()));
                view.updateView(prop.getName());
            }
        }
        return true;
    }
}
