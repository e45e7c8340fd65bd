/*
 * Stand-in of the platform's entry property: a field holding the rows of an entry type.
 */
package kd.bos.entity.property;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry", null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object defaultValue() {
        return new DynamicObjectCollection(itemType, new ArrayList<>());
    }
}
