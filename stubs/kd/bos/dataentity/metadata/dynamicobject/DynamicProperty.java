/*
 * Stand-in of the platform's field metadata. kind is String, Long, Integer, Boolean, BigDecimal,
 * Date, combo, ref (refEntity names the base data, or typeField names the field of the same
 * object whose value is the entity), entry, or any (query columns, kept as given).
 * convert turns a value into the field's type: an id of a reference loads the referenced object,
 * 0 or null clears it, numbers take the declared number type and text takes toString.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.DataStore;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private final String typeField;

    public DynamicProperty(String name, String kind, String refEntity) {
        this(name, kind, refEntity, null);
    }

    public DynamicProperty(String name, String kind, String refEntity, String typeField) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.typeField = typeField;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a reference loads from: the declared one, or the type field's value in holder. */
    public String getRefEntity(DynamicObject holder) {
        return typeField == null ? refEntity : holder.getString(typeField);
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "Long": return Long.class;
            case "Integer": return Integer.class;
            case "Boolean": return Boolean.class;
            case "BigDecimal": return BigDecimal.class;
            case "Date": return Date.class;
            case "ref": return DynamicObject.class;
            case "any": return Object.class;
            default: return String.class;
        }
    }

    public Object defaultValue() {
        switch (kind) {
            case "Long": return 0L;
            case "Integer": return 0;
            case "Boolean": return false;
            case "BigDecimal": return BigDecimal.ZERO;
            case "String":
            case "combo": return "";
            default: return null;
        }
    }

    /** The value as this field's type; holder is the object the field belongs to. */
    public Object convert(Object v, DynamicObject holder) {
        if (v == null || "any".equals(kind) || "entry".equals(kind)) {
            return v;
        }
        switch (kind) {
            case "ref":
                if (v instanceof DynamicObject) {
                    return v;
                }
                if ("".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L)) {
                    return null;
                }
                return DataStore.load(getRefEntity(holder), Long.valueOf(v.toString()));
            case "Long":
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : Long.valueOf(v.toString());
            case "Integer":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
            case "BigDecimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "Boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || Boolean.parseBoolean(v.toString());
            case "Date":
                return v;
            default:
                return v.toString();
        }
    }
}
