/*
 * Stand-in for the platform's MainEntityType: an entity's properties as its schema file lists them
 * (src/main/resources/entity/<key>.json), the table and column names given SQL reads, the row
 * types of its entries, and the form layout that the code looks up (controls and captions). A
 * type with no schema file is open: it has no properties and takes any.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType {

    private final String name;

    private final boolean open;

    private String table;

    private final Map<String, String> columns = new LinkedHashMap<>();

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    private final Map<String, String> controls = new LinkedHashMap<>();

    private final Map<String, String> captions = new LinkedHashMap<>();

    /**
     * An open type.
     */
    public MainEntityType(String name) {
        this(name, true);
    }

    /**
     * A typed type starts with its pk property "id" (long); add the others with addProperty.
     */
    public MainEntityType(String name, boolean open) {
        this.name = name;
        this.open = open;
        if (!open) {
            addProperty(new DynamicProperty("id", "long"));
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The key of the entity as extended; the stand-in has no extensions, so it is the name.
     */
    public String getExtendName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /**
     * Field name to column name, for the entities that given SQL reads.
     */
    public Map<String, String> getColumns() {
        return columns;
    }

    /**
     * The form's own controls that are not plain field edits: key to kind ("combo", "treemenu").
     */
    public Map<String, String> getControls() {
        return controls;
    }

    /**
     * The designed captions (display names) of the fields whose caption the code shows or compares.
     */
    public Map<String, String> getCaptions() {
        return captions;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    /**
     * The property of that name, null when the type has none (always null for an open type).
     */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Set<String> getEntryKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (DynamicProperty property : properties.values()) {
            if (property.isEntry()) {
                keys.add(property.getName());
            }
        }
        return keys;
    }

    /**
     * The row type of an entry, null when the name is not an entry.
     */
    public MainEntityType getEntryType(String entryKey) {
        DynamicProperty property = properties.get(entryKey);
        return property == null ? null : property.getEntryType();
    }

    /**
     * The entry whose rows have the field, null when no entry has it.
     */
    public String getEntryKeyOf(String field) {
        for (String entryKey : getEntryKeys()) {
            if (getEntryType(entryKey).getProperty(field) != null) {
                return entryKey;
            }
        }
        return null;
    }
}
