/*
 * Stand-in of the platform's metadata cache. An entity is declared in one line:
 *   name [bill=billnofield] [org=mainorgfield] [func] [of=entity] field:Type ... entry{ field:Type ... }
 * Type is String, Long, Integer, Boolean, BigDecimal, Date, combo, button, panel, the name of
 * the base-data entity a reference points at, or @typefield for a reference whose entity is the
 * value of that field of the same row. "entry~{" declares an entry not stored with its bill.
 * "of=entity" makes the name a layout of that entity.
 * Every entity and entry row gets id:Long. A name not declared in code is read from the classpath
 * resource metadata/<name>.entity; an entity only referenced gets id, number and name.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {

    private static final Set<String> KINDS = new HashSet<>(Arrays.asList(
            "String", "Long", "Integer", "Boolean", "BigDecimal", "Date", "combo"));
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Set<String> REFERENCED = ConcurrentHashMap.newKeySet();

    public static MainEntityType register(String line) {
        String[] tokens = line.trim().split("\\s+");
        String name = tokens[0];
        String billNo = null;
        String mainOrg = null;
        boolean function = false;
        for (String t : tokens) {
            if (t.startsWith("bill=")) {
                billNo = t.substring(5);
            } else if (t.startsWith("org=")) {
                mainOrg = t.substring(4);
            } else if ("func".equals(t)) {
                function = true;
            } else if (t.startsWith("of=")) {
                MainEntityType base = getDataEntityType(t.substring(3));
                TYPES.put(name, base);
                return base;
            }
        }
        MainEntityType type = billNo == null ? new MainEntityType(name) : new BillEntityType(name, billNo);
        type.mainOrg = mainOrg;
        type.function = function;
        type.addProperty(new DynamicProperty("id", "Long", null));
        DynamicObjectType target = type;
        for (int i = 1; i < tokens.length; i++) {
            String t = tokens[i];
            if (t.endsWith("{")) {
                boolean stored = !t.endsWith("~{");
                target = new DynamicObjectType(t.substring(0, t.length() - (stored ? 1 : 2)));
                target.addProperty(new DynamicProperty("id", "Long", null));
                type.addProperty(new EntryProp(target.getName(), target, stored));
            } else if ("}".equals(t)) {
                target = type;
            } else if (t.contains(":")) {
                String field = t.substring(0, t.indexOf(':'));
                String kind = t.substring(t.indexOf(':') + 1);
                if ("button".equals(kind)) {
                    type.buttons.add(field);
                } else if ("panel".equals(kind)) {
                    type.panels.add(field);
                } else if (KINDS.contains(kind)) {
                    target.addProperty(new DynamicProperty(field, kind, null));
                } else if (kind.startsWith("@")) {
                    target.addProperty(new DynamicProperty(field, "ref", null, kind.substring(1)));
                } else {
                    REFERENCED.add(kind);
                    target.addProperty(new DynamicProperty(field, "ref", kind));
                }
            }
        }
        if (billNo != null && type.getProperty(billNo) == null) {
            type.addProperty(new DynamicProperty(billNo, "String", null));
        }
        TYPES.put(name, type);
        return type;
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type != null) {
            return type;
        }
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".entity")) {
            if (in != null) {
                return register(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (REFERENCED.contains(name)) {
            return register(name + " number:String name:String");
        }
        throw new IllegalArgumentException("entity not declared: " + name);
    }

    public static PermissionControlType getPermissionControlType(String name) {
        return new PermissionControlType(getDataEntityType(name).function);
    }

    /** Forgets every declaration, for a host that starts over. */
    public static void clear() {
        TYPES.clear();
        REFERENCED.clear();
    }
}
