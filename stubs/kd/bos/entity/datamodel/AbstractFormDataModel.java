/*
 * Stand-in of the platform's form data model: the data object of an open form. setValue
 * converts to the field's type, marks the data changed and fires propertyChanged to every plug-in
 * (between beginInit and endInit, while data is initialized, it does neither); an entry field without a row means the entry's current
 * row; new rows fire afterAddRow, and deleteEntryRows honours the cancel of beforeDeleteRow.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private final List<AbstractFormPlugin> plugins;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initDepth;

    public AbstractFormDataModel(MainEntityType type, List<AbstractFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        this.dataEntity = new DynamicObject(type);
    }

    /** Binds a data object to the form: no events, not changed. */
    public void bind(DynamicObject obj) {
        this.dataEntity = obj;
        this.currentRows.clear();
        this.dataChanged = false;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        if (initDepth == 0) {
            new ArrayList<>(plugins).forEach(event);
        }
    }

    /** The entry holding the field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty p : type.getFields()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + key);
    }

    /** The row an entry field without a row index means: its entry's current row. */
    public int rowOf(String key) {
        String entry = entryOf(key);
        return entry == null ? -1 : getEntryCurrentRowIndex(entry);
    }

    /** The object holding the field: the data entity, or the entry row; null for a missing row. */
    public DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, rowOf(key));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, rowOf(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        Object old = holder.get(key);
        holder.set(key, value);
        Object now = holder.get(key);
        dataChanged = dataChanged || initDepth == 0;
        if (!Objects.equals(plain(old), plain(now))) {
            IDataEntityProperty prop = getProperty(key);
            ChangeData change = new ChangeData(entryOf(key) == null ? 0 : row, old, now);
            fire(p -> p.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{change})));
        }
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry;
        try {
            entry = entryOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return entry == null ? type.getProperty(key)
                : ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        int row = currentRows.getOrDefault(entry, size - 1);
        return Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    private int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        RowDataEntity[] added = new RowDataEntity[count];
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            added[i] = new RowDataEntity(indexes[i], rows.addNew());
        }
        currentRows.put(entry, rows.size() - 1);
        dataChanged = dataChanged || initDepth == 0;
        EntryProp prop = (EntryProp) type.getProperty(entry);
        fire(p -> p.afterAddRow(new AfterAddRowEventArgs(prop, added)));
        return indexes;
    }

    public void batchCreateNewEntryRow(String entry, TableValueSetter vs) {
        if (vs.getCount() == 0) {
            return;
        }
        beginInit();
        int[] indexes = batchCreateNewEntryRow(entry, vs.getCount());
        for (int r = 0; r < vs.getCount(); r++) {
            for (int f = 0; f < vs.getFields().size(); f++) {
                getEntryEntity(entry).get(indexes[r]).set(vs.getFields().get(f), vs.get(r, f));
            }
        }
        endInit();
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs((EntryProp) type.getProperty(entry), rows);
        fire(p -> p.beforeDeleteRow(args));
        if (args.isCancel()) {
            return;
        }
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection collection = getEntryEntity(entry);
        for (int i = sorted.length - 1; i >= 0; i--) {
            collection.remove(sorted[i]);
        }
        dataChanged = dataChanged || rows.length > 0;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        dataChanged = true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
