/*
 * Stand-in of the platform's ORM utilities: copies of data objects.
 */
package kd.bos.orm.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class OrmUtils {

    public static DynamicObject clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return DataStore.copy(obj, !clearPrimaryKeyValue);
    }
}
