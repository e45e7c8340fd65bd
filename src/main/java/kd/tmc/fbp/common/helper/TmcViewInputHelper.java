/*
 * Writes values into a form's data model in ways that hide the write from the form: restoring the
 * changed flag, or suspending property events through beginInit and endInit. The entry and
 * required-field helpers build on plain model and view calls, and checkMustInput reports all
 * missing fields at once.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Writes to a form's model: keeping the changed flag, or without propertyChanged; fills entry
 * rows and checks or marks required fields.
 */
public class TmcViewInputHelper {

    public static void setValWithoutDataChanged(IDataModel model, String prop, Object value) {
        // The flag is read before the write and put back after it, so a clean form stays clean and
        // an edited one stays edited.
        boolean changed = model.getDataChanged();
        model.setValue(prop, value);
        model.setDataChanged(changed);
    }

    public static void setValWithoutDataChanged(IDataModel model, String prop, Object value, int row) {
        boolean changed = model.getDataChanged();
        model.setValue(prop, value, row);
        model.setDataChanged(changed);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String prop, Object value, int row) {
        AbstractFormDataModel formModel = (AbstractFormDataModel) model;
        // Between beginInit and endInit the write raises no propertyChanged; finally makes endInit
        // run even when setValue throws.
        formModel.beginInit();
        try {
            formModel.setValue(prop, value, row);
        } finally {
            formModel.endInit();
        }
        // The control of that row is refreshed after init mode ends.
        view.updateView(prop, row);
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int row, String... props) {
        for (String prop : props) {
            setValWithoutPropChgEvt(view, model, prop, null, row);
        }
    }

    /** Replaces the rows of the entry with one row per map of field values. */
    public static void batchFillEntity(String entry, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        // All old rows go first, so an empty list leaves the entry empty.
        model.deleteEntryData(entry);
        for (Map<String, Object> values : rows) {
            int row = model.createNewEntryRow(entry);
            values.forEach((prop, value) -> model.setValue(prop, value, row));
        }
    }

    /**
     * True when every named field holds a value; otherwise the missing fields are named in an
     * exception when isThrow, or in a tip.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean isThrow, String[] props) {
        List<String> missing = new ArrayList<>();
        for (String prop : props) {
            // Null names are skipped, and EmptyUtil decides what counts as empty.
            if (prop != null && EmptyUtil.isEmpty(model.getValue(prop))) {
                missing.add(model.getProperty(prop).getDisplayName().getLocaleValue());
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // For two missing fields A and B the message names both, joined by 、, in the order given.
        String message = String.format(ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0", "tmc-fbp-common"),
                String.join("、", missing));
        if (isThrow) {
            throw new KDBizException(message);
        }
        view.showTipNotification(message);
        return false;
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... fields) {
        for (String field : fields) {
            FieldEdit edit = view.getControl(field);
            edit.setMustInput(mustInput);
        }
    }
}
