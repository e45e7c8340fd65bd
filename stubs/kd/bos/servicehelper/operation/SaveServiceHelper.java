/*
 * Stand-in of the platform's save service: writes into the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DataStore.save(objs[i]);
            ids[i] = objs[i].getPkValue();
        }
        return ids;
    }
}
