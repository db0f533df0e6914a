/*
 * Stand-in for the platform's DynamicObject: a data entity typed by its MainEntityType. A typed
 * object starts with the schema defaults and accepts only the schema's properties; an object of
 * an open type takes any property. Reads may go through references with dotted paths.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DataStore;

public class DynamicObject {

    private final MainEntityType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState state = new DataEntityState();

    /**
     * A new object with the defaults of its type; entries start empty.
     */
    public DynamicObject(MainEntityType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties().values()) {
            values.put(property.getName(), property.isEntry()
                    ? new DynamicObjectCollection(property.getEntryType()) : property.getDefaultValue());
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * The values by property name, read-only (the stand-in's store walks them).
     */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Reads a property, or a dotted path through references ("baseunit.id"). A name held
     * literally (a query column such as "entry.id") is read as it is. Null when unset.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && !(head instanceof DynamicObjectCollection) && "id".equals(rest) ? head : null;
        }
        if (!type.isOpen() && type.getProperty(name) == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return null;
    }

    /**
     * Writes a property, converted to the property's type. A reference given by its pk holds the
     * referenced object from the store, or an object of the referenced type carrying that pk; pk 0
     * is none, so the reference is left empty.
     */
    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            if (!type.isOpen()) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
            }
            values.put(name, value);
        } else if (property.isReference() && value != null && !(value instanceof DynamicObject)) {
            String entity = property.getRefEntity();
            values.put(name, reference(entity != null ? entity : getString(property.getItemClassField()), value));
        } else {
            values.put(name, property.convert(value));
        }
    }

    private static DynamicObject reference(String entity, Object pk) {
        if (Long.valueOf(0L).equals(DataStore.toLong(pk))) {
            return null;
        }
        DynamicObject stored = DataStore.load(entity, pk);
        if (stored == null) {
            stored = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            stored.set("id", DataStore.toLong(pk));
        }
        return stored;
    }

    public long getLong(String name) {
        return (Long) as(name, "long");
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return (Boolean) as(name, "boolean");
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) as(name, "decimal");
    }

    /**
     * The value read as a field of that schema type holds it (a reference gives its pk).
     */
    private Object as(String name, String schemaType) {
        return new DynamicProperty(name, schemaType).convert(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    /**
     * A deep copy: entry rows and referenced objects are copied too, so nothing is shared.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copyValue(entry.getValue()));
        }
        copy.state.setFromDatabase(state.getFromDatabase());
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject row : rows) {
                copy.add(row.copy());
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
