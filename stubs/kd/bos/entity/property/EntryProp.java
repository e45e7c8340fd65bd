/*
 * Stand-in of the platform's entry property: a field holding the rows of an entry type. An entry
 * that is not stored is left out when its bill is saved; its rows are kept elsewhere.
 */
package kd.bos.entity.property;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;
    private final boolean stored;

    public EntryProp(String name, DynamicObjectType itemType, boolean stored) {
        super(name, "entry", null);
        this.itemType = itemType;
        this.stored = stored;
    }

    public boolean isStored() {
        return stored;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object defaultValue() {
        return new DynamicObjectCollection(itemType, new ArrayList<>());
    }
}
