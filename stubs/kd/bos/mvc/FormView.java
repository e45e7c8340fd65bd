/*
 * Stand-in of the platform's form view and its host. open builds the view of a show parameter
 * with its plug-ins and fires preOpenForm (a cancel leaves it unopened with the message shown),
 * registerListener, afterCreateNewData for new data or binds the stored record (a copy when the
 * status is ADDNEW: afterCopyData), then afterBindData. The view keeps what it is told (visible,
 * enable, messages, shown forms, confirms, returned data, refreshed views, operations run) and
 * offers the host's part: clicks, pickers, hyperlinks, post-backs, imports, closing shown forms,
 * answering confirms and invoking operations. A KDBizException thrown by a plug-in is shown as a
 * message and ends the action. A lock set on an entry row is kept with that row's data, so it
 * goes when the row is deleted and moves up with it when rows before it are deleted.
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

public class FormView implements IFormView {

    protected final FormShowParameter param;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<DynamicObject, Map<String, Boolean>> rowEnabled = new HashMap<>();
    private final Map<String, String> failures = new HashMap<>();
    public final List<String> messages = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> confirms = new ArrayList<>();
    public final List<String> updatedViews = new ArrayList<>();
    public final List<FormOperate> operations = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnedData;
    private boolean opened;

    protected FormView(FormShowParameter param, MainEntityType type) {
        this.param = param;
        this.model = type == null ? null : new AbstractFormDataModel(type, plugins);
    }

    public static FormView open(FormShowParameter param, AbstractFormPlugin... plugins) {
        FormView view;
        if (param instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) param);
        } else {
            MainEntityType type = EntityMetadataCache.getDataEntityType(param.getFormId());
            view = type instanceof BillEntityType ? new BillView(param, type) : new FormView(param, type);
        }
        for (AbstractFormPlugin p : plugins) {
            p.setView(view);
            view.plugins.add(p);
        }
        view.run(() -> view.start());
        return view;
    }

    private void start() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            messages.add(pre.getCancelMessage());
            return;
        }
        opened = true;
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        if (model == null) {
            return;
        }
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk == null) {
            fire(p -> p.afterCreateNewData(e));
        } else {
            DynamicObject stored = DataStore.load(model.getDataEntityType().getName(), Long.valueOf(pk.toString()));
            boolean copy = param.getStatus() == OperationStatus.ADDNEW;
            model.bind(copy ? DataStore.copy(stored, false) : stored);
            if (copy) {
                fire(p -> p.afterCopyData(e));
            }
        }
        fire(p -> p.afterBindData(e));
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** Runs a host action; a business exception of a plug-in is shown and ends it. */
    protected void run(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            messages.add(e.getMessage());
        }
    }

    public boolean isOpened() {
        return opened;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (model == null) {
            return null;
        }
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        MainEntityType type = model.getDataEntityType();
        if (type.getButtons().contains(key) || type.getPanels().contains(key)) {
            return new Control(key, this);
        }
        try {
            model.entryOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
        switch (((DynamicProperty) model.getProperty(key)).getKind()) {
            case "entry": return new EntryGrid(key, this);
            case "ref": return new BasedataEdit(key, this);
            case "combo": return new ComboEdit(key, this);
            case "Date": return new DateEdit(key, this);
            case "String": return new TextEdit(key, this);
            default: return new FieldEdit(key, this);
        }
    }

    @Override
    public <T extends Control> T getFlexControl(String key, int row) {
        return getControl(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return cache;
            }
        };
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            DynamicObject rowData = rowData(key, row);
            if (rowData != null) {
                rowEnabled.computeIfAbsent(rowData, r -> new HashMap<>()).put(key, enable);
            }
        }
    }

    public boolean isEnabled(String key, int row) {
        Map<String, Boolean> rowLocks = rowEnabled.get(rowData(key, row));
        Boolean rowEnable = rowLocks == null ? null : rowLocks.get(key);
        return rowEnable != null ? rowEnable : enabled.getOrDefault(key, true);
    }

    /** The data of the entry row holding the field, or null for a header field or a missing row. */
    private DynamicObject rowData(String key, int row) {
        return model == null || model.entryOf(key) == null ? null : model.holder(key, row);
    }

    /**
     * Each kind of message only lands in messages in this stub and nothing is displayed, whereas
     * the platform shows each one to the user in its own style.
     */
    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    /**
     * In this stub the shown form is only recorded: no view or plug-in is created for it, so it
     * opens nothing as the platform would.
     */
    @Override
    public void showForm(FormShowParameter shown) {
        shown.setParentFormId(param.getFormId());
        shownForms.add(shown);
    }

    public FormShowParameter lastShown() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.add(message);
        pendingConfirm = listener;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedViews.add(key + "#" + row);
    }

    /** The server side of the next run of the operation fails with this message. */
    public void failNext(String operateKey, String message) {
        failures.put(operateKey, message);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * In this stub no validation or server-side operation service runs; only save and submit write
     * the data, and a run fails only when failNext set a message for it. The platform runs the
     * operation's configured checks and services.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option);
        OperationResult[] result = new OperationResult[1];
        run(() -> {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
            fire(p -> p.beforeDoOperation(before));
            if (before.isCancel()) {
                return;
            }
            operations.add(op);
            OperationResult r = new OperationResult();
            String failure = failures.remove(operateKey);
            if (failure != null) {
                r.setSuccess(false);
                r.setMessage(failure);
            } else if (model != null && ("save".equals(operateKey) || "submit".equals(operateKey))) {
                DataStore.save(model.getDataEntity());
            }
            result[0] = r;
            fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, r)));
        });
        return result[0];
    }

    /** The user clicks a control. */
    public void click(String key) {
        run(() -> getControl(key).click());
    }

    /** The user types into or looks up a base-data field; sourceMethod names the path. */
    public void f7(String key, String sourceMethod) {
        run(() -> ((BasedataEdit) getControl(key)).openF7(sourceMethod));
    }

    /** The user clicks the hyperlink of a grid cell. */
    public void hyperLinkClick(String entry, String field, int row) {
        run(() -> ((EntryGrid) getControl(entry)).hyperLinkClick(field, row));
    }

    /** The client posts a typed value back. */
    public void postBack(String key, int row, Object value) {
        run(() -> {
            BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), row, value);
            fire(p -> p.beforeFieldPostBack(e));
            if (!e.isCancel()) {
                model.setValue(key, value, row);
            }
        });
    }

    /** An import writes the values, then fires afterImportData. */
    public void importData(Map<String, Object> sourceData) {
        run(() -> {
            model.beginInit();
            sourceData.forEach(model::setValue);
            model.endInit();
            fire(p -> p.afterImportData(new ImportDataEventArgs(sourceData)));
        });
    }

    /** A shown form closes with its data: its callback's plug-in is told, or a picker fills its field. */
    public void closeForm(FormShowParameter shown, Object returnData) {
        run(() -> {
            if (shown.getCloseCallBack() != null) {
                shown.getCloseCallBack().getPlugin().closedCallBack(
                        new ClosedCallBackEvent(this, shown.getCloseCallBack().getActionId(), returnData));
            } else if (shown instanceof ListShowParameter && ((ListShowParameter) shown).getF7Field() != null
                    && returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
                ListShowParameter f7 = (ListShowParameter) shown;
                model.setValue(f7.getF7Field(), ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue(), f7.getF7Row());
            }
        });
    }

    /** The user answers the last confirm. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        run(() -> listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result)));
    }

    /** The user closes the form; true when the form asks about unsaved data. */
    public boolean close() {
        // In this stub beforeClosed fires and the result only reports whether a prompt about
        // unsaved data would appear; unlike the platform, the form never actually closes.
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        return e.isCheckDataChange() && model != null && model.getDataChanged();
    }
}
