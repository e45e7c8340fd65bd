/*
 * Rebuilds the platform's state for each test and builds records, form views and list selections
 * on it. reset must run first: it clears stored data and declared entities, fixes the request
 * language to zh_CN and registers each declaration line, so nothing saved by an earlier test leaks
 * into the next.
 */
package kd.tmc.fbp;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.mvc.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The platform's part in the tests: declarations, stored data and opened forms. */
public final class TestHost {

    public static void reset(String... declarations) {
        DataStore.clear();
        EntityMetadataCache.clear();
        RequestContext.get().setLang(Lang.zh_CN);
        for (String line : declarations) {
            EntityMetadataCache.register(line);
        }
    }

    /** Stores a record of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // fieldValues are read in name/value pairs; an odd count fails on the missing value and a
        // non-String name fails the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static long id(DynamicObject obj) {
        // Fails when the record's key is not a Long.
        return (Long) obj.getPkValue();
    }

    /** Opens a bill from the portal: new when pk is null, else the stored record in status. */
    public static FormView open(String formId, Object pk, OperationStatus status, AbstractFormPlugin... plugins) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setPkId(pk);
        param.setStatus(status);
        // The portal parent marks the form as opened from another form, which the access-check
        // tests need to avoid the direct-open refusal.
        param.setParentFormId("bos_portal");
        return FormView.open(param, plugins);
    }

    public static FormView open(String formId, Object pk, AbstractFormPlugin... plugins) {
        return open(formId, pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT, plugins);
    }

    public static ListSelectedRowCollection rows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }
}
