/*
 * Wraps the platform's business data, query and save services behind one set of static calls.
 * Reads go through BusinessDataServiceHelper or QueryServiceHelper, copies through OrmUtils and
 * writes through SaveServiceHelper; no method keeps state.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.utils.OrmUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Loads, checks, copies and saves stored records.
 */
public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, filters);
    }

    /**
     * Asks for the id property alone.
     */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "id", filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters);
    }

    /** The matching records by id, in the order the query sorts them. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        // A LinkedHashMap keeps the ids in the order the query returns them under orderBy.
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters, orderBy)) {
            // Each matched id is loaded in full by its own loadSingle call, so n rows mean one
            // query plus n loads.
            result.put(row.get("id"), loadSingle(row.get("id"), entity));
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static boolean exists(Object pk, String entity) {
        // The platform call takes the entity first and the key second, the reverse of this
        // method's arguments.
        return QueryServiceHelper.exists(entity, pk);
    }

    /** A copy with its entry rows, without ids, so saving it stores a new record. */
    public static DynamicObject clone(DynamicObject obj) {
        return OrmUtils.clone(obj, false, true);
    }

    public static Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }
}
