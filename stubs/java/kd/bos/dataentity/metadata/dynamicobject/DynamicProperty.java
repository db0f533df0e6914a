/*
 * Stand-in for the platform's DynamicProperty: one property of an entity type. Its type is a
 * schema type (decimal, decimal:N, boolean, int, long, date, date:today, text, text:X), the key of a
 * referenced entity ("X:current" defaults to the current org, "itemclass:F" refers to the entity
 * that field F names), or an entry (rows of their own type). An open type's property has no type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DataStore;

public class DynamicProperty {

    private static final Set<String> SIMPLE_TYPES = new HashSet<>(Arrays.asList("decimal", "boolean", "int", "long", "date", "text"));

    private final String name;

    private final String type;

    private final MainEntityType entryType;

    /**
     * A property with no type, read and written as it is.
     */
    public DynamicProperty(String name) {
        this(name, null, null);
    }

    public DynamicProperty(String name, String type) {
        this(name, type, null);
    }

    /**
     * An entry property whose rows have the given type.
     */
    public DynamicProperty(String name, MainEntityType entryType) {
        this(name, null, entryType);
    }

    private DynamicProperty(String name, String type, MainEntityType entryType) {
        this.name = name;
        this.type = type;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    /**
     * The schema type as written ("decimal", "text:A", a referenced entity key), null for an entry
     * or an untyped property.
     */
    public String getType() {
        return type;
    }

    public boolean isEntry() {
        return entryType != null;
    }

    public MainEntityType getEntryType() {
        return entryType;
    }

    public boolean isReference() {
        return type != null && !SIMPLE_TYPES.contains(baseType());
    }

    /**
     * The key of the referenced entity, or null when this is not a reference. "X:current" refers to
     * X and defaults to the current org. An item-class reference ("itemclass:F") refers to the
     * entity named by field F of the same object, so it has no key of its own here.
     */
    public String getRefEntity() {
        return isReference() && !"itemclass".equals(baseType()) ? baseType() : null;
    }

    /**
     * For an item-class reference, the field that names the referenced entity; else null.
     */
    public String getItemClassField() {
        return isReference() && "itemclass".equals(baseType()) ? type.substring(type.indexOf(':') + 1) : null;
    }

    private String baseType() {
        int colon = type.indexOf(':');
        return colon < 0 ? type : type.substring(0, colon);
    }

    public Object getDefaultValue() {
        if (type == null) {
            return null;
        }
        if (isReference()) {
            return type.endsWith(":current") ? DataStore.load(baseType(), RequestContext.get().getOrgId()) : null;
        }
        String base = baseType();
        if ("text".equals(base)) {
            return type.length() > 5 ? type.substring(5) : "";
        }
        if ("date".equals(base)) {
            if (!"date:today".equals(type)) {
                return null;
            }
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return today.getTime();
        }
        if ("decimal".equals(base) && type.length() > 8) {
            return new BigDecimal(type.substring(8));
        }
        return convert(null);
    }

    /**
     * The value as this property holds it: numbers and flags never null, numbers of the field's
     * kind; text as a string. References and untyped values are kept as given.
     */
    public Object convert(Object value) {
        if (type == null || isReference()) {
            return value;
        }
        String base = baseType();
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        boolean blank = value == null || value.toString().trim().isEmpty();
        if ("decimal".equals(base)) {
            if (value instanceof BigDecimal) {
                return value;
            }
            return blank ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        }
        if ("boolean".equals(base)) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return !blank && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
        }
        if ("int".equals(base)) {
            return blank ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if ("long".equals(base)) {
            return blank ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        }
        if ("text".equals(base)) {
            return value == null ? null : value.toString();
        }
        return value;
    }

    /**
     * Reads this property (a dotted path works too) from the given DynamicObject.
     */
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }
}
