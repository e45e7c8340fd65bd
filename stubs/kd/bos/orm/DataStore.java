/*
 * Stand-in of the platform's database: an in-memory store per entity. save gives ids to new
 * objects and entry rows and leaves out the rows of entries that are not stored; load returns
 * whole copies with references loaded again; query returns flat rows named by the selected paths
 * or their aliases, references as ids, one row per entry row when fields of an entry are selected
 * (conditions on that entry then apply to the row).
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class DataStore {

    /**
     * Every table lives only in this static map, so it is shared by every caller in the JVM and
     * lost when the JVM ends, unlike a database, which keeps its rows.
     */
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getName(),
                k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public static void clear() {
        TABLES.clear();
    }

    public static void save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject stored = copy(obj, true);
        for (DynamicProperty p : stored.getDataEntityType().getFields()) {
            if (p instanceof EntryProp && !((EntryProp) p).isStored()) {
                stored.getDynamicObjectCollection(p.getName()).clear();
            }
        }
        table(obj.getDataEntityType().getName()).put((Long) obj.getPkValue(), stored);
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || ((Long) id) == 0L) {
            obj.put("id", DB.genLongId(obj.getDataEntityType().getName()));
        }
        for (DynamicProperty p : obj.getDataEntityType().getFields()) {
            if (p instanceof EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    /** A copy of the object and its entry rows; without ids when keepIds is false. */
    public static DynamicObject copy(DynamicObject obj, boolean keepIds) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection target = copy.getDynamicObjectCollection(e.getKey());
                rows.forEach(r -> target.add(copy(r, keepIds)));
            } else if ("id".equals(e.getKey()) && !keepIds) {
                copy.put("id", 0L);
            } else {
                copy.put(e.getKey(), v);
            }
        }
        return copy;
    }

    public static boolean exists(String entity, Object id) {
        return id != null && table(entity).containsKey(Long.valueOf(id.toString()));
    }

    public static DynamicObject load(String entity, Long id) {
        DynamicObject stored = table(entity).get(id);
        return stored == null ? null : resolve(copy(stored, true), 0);
    }

    private static DynamicObject resolve(DynamicObject obj, int depth) {
        for (DynamicProperty p : obj.getDataEntityType().getFields()) {
            Object v = obj.values().get(p.getName());
            if (v instanceof DynamicObject && "ref".equals(p.getKind()) && depth < 3) {
                DynamicObject fresh = table(((DynamicObject) v).getDataEntityType().getName()).get(((DynamicObject) v).getPkValue());
                obj.put(p.getName(), fresh == null ? v : resolve(copy(fresh, true), depth + 1));
            } else if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(r -> resolve(r, depth));
            }
        }
        return obj;
    }

    public static List<DynamicObject> loadAll(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Long id : new ArrayList<>(table(entity).keySet())) {
            DynamicObject obj = load(entity, id);
            if (matches(obj, filters, null, null)) {
                result.add(obj);
            }
        }
        return result;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> selects = new ArrayList<>();
        String joined = null;
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+as\\s+");
            String path = parts[0].trim();
            selects.add(new String[]{path, parts.length > 1 ? parts[1].trim() : path});
            String head = path.split("\\.")[0];
            if (joined == null && type.getProperty(head) instanceof EntryProp) {
                joined = head;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        selects.forEach(s -> rowType.addProperty(new DynamicProperty(s[1], "any", null)));
        List<Object[]> rows = new ArrayList<>();
        for (Long id : new ArrayList<>(table(entity).keySet())) {
            DynamicObject obj = load(entity, id);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (joined != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(joined));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (matches(obj, filters, joined, entryRow)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] s : selects) {
                        List<Object> values = values(obj, s[0], joined, entryRow);
                        Object v = values.isEmpty() ? null : values.get(0);
                        row.put(s[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                    rows.add(new Object[]{row, obj, entryRow});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // A comma-separated list of sort keys is not split here. For "name, id" the path
            // becomes "name," and matches no field, so every key is null and the rows keep store
            // order, unlike an SQL ORDER BY list, which sorts by each key in turn.
            String[] order = orderBy.trim().split("\\s+");
            String path = order[0];
            boolean desc = order.length > 1 && "desc".equalsIgnoreCase(order[1]);
            final String join = joined;
            Comparator<Object[]> cmp = Comparator.comparing(r -> first(values((DynamicObject) r[1], path, join, (DynamicObject) r[2])),
                    Comparator.nullsFirst(DataStore::compareValues));
            rows.sort(desc ? cmp.reversed() : cmp);
        }
        List<DynamicObject> result = new ArrayList<>();
        rows.forEach(r -> result.add((DynamicObject) r[0]));
        return new DynamicObjectCollection(rowType, result);
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        return ((Comparable) a).compareTo(b);
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters, String joined, DynamicObject entryRow) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.matches(path -> values(obj, path, joined, entryRow))) {
                return false;
            }
        }
        return true;
    }

    /** Every value a dotted path reaches; an entry that is not joined gives all of its rows. */
    static List<Object> values(DynamicObject obj, String path, String joined, DynamicObject entryRow) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                boolean joinedRow = i == 0 && segments[0].equals(joined);
                Object v = joinedRow ? entryRow : ((DynamicObject) o).values().get(segments[i]);
                if (joinedRow && entryRow == null) {
                    continue;
                }
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }
}
