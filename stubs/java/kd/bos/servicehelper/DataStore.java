/*
 * The stand-in platform's in-memory store of entities, behind the service helpers. It keeps a copy
 * of each saved object by entity key and pk, gives ids (Long) to new objects and their entry rows,
 * and hands out copies whose references are refreshed from the store. clear() empties it; create
 * and save(entity, fields ...) make a run's data.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new LinkedHashMap<>();

    private static long nextId = 100000L;

    private DataStore() {
    }

    public static synchronized void clear() {
        ENTITIES.clear();
    }

    public static Long toLong(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || pk.toString().trim().isEmpty()) {
            return null;
        }
        return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : Long.valueOf(pk.toString().trim());
    }

    /**
     * The host's part of making data for a run: a new object of the entity with the given fields
     * set (name, value, name, value ...), not yet stored.
     */
    public static DynamicObject create(String entity, Object... fieldsAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return object;
    }

    /**
     * The same object, stored.
     */
    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = create(entity, fieldsAndValues);
        save(object);
        return object;
    }

    /**
     * Stores a copy of the object; it and its entry rows get ids first if they have none.
     */
    public static synchronized void save(DynamicObject dataEntity) {
        giveIds(dataEntity);
        Map<Long, DynamicObject> rows = ENTITIES.get(dataEntity.getDataEntityType().getName());
        if (rows == null) {
            rows = new LinkedHashMap<>();
            ENTITIES.put(dataEntity.getDataEntityType().getName(), rows);
        }
        dataEntity.getDataEntityState().setFromDatabase(true);
        rows.put(toLong(dataEntity.getPkValue()), dataEntity.copy());
    }

    /**
     * A new id, as the platform gives one to an object (or entry row) when it is created.
     */
    public static synchronized Long newId() {
        return Long.valueOf(nextId++);
    }

    private static void giveIds(DynamicObject dataEntity) {
        Long pk = toLong(dataEntity.getPkValue());
        if (pk == null || pk == 0L) {
            dataEntity.set("id", newId());
        } else if (pk >= nextId) {
            nextId = pk + 1;
        }
        for (Object value : dataEntity.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        Map<Long, DynamicObject> rows = ENTITIES.get(entity);
        if (rows != null) {
            rows.remove(toLong(pk));
        }
    }

    /**
     * A copy of the stored object, null when there is none.
     */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Long, DynamicObject> rows = ENTITIES.get(entity);
        DynamicObject stored = rows == null || pk == null ? null : rows.get(toLong(pk));
        return stored == null ? null : loaded(stored, 2);
    }

    /**
     * Copies of all stored objects of the entity, in the order they were first saved.
     */
    public static synchronized List<DynamicObject> load(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Long, DynamicObject> rows = ENTITIES.get(entity);
        if (rows != null) {
            for (DynamicObject stored : rows.values()) {
                result.add(loaded(stored, 2));
            }
        }
        return result;
    }

    private static DynamicObject loaded(DynamicObject stored, int depth) {
        DynamicObject copy = stored.copy();
        copy.getDataEntityState().setFromDatabase(true);
        refresh(copy, depth);
        return copy;
    }

    private static void refresh(DynamicObject dataEntity, int depth) {
        for (Map.Entry<String, Object> entry : new ArrayList<>(dataEntity.getValues().entrySet())) {
            if (entry.getValue() instanceof DynamicObject && depth > 0) {
                DynamicObject ref = (DynamicObject) entry.getValue();
                Map<Long, DynamicObject> rows = ENTITIES.get(ref.getDataEntityType().getName());
                DynamicObject stored = rows == null ? null : rows.get(toLong(ref.getPkValue()));
                if (stored != null) {
                    dataEntity.set(entry.getKey(), loaded(stored, depth - 1));
                }
            } else if (entry.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                    refresh(row, depth);
                }
            }
        }
    }

    /**
     * The stored objects of the entity matching all filters, as (bill, entry row) pairs: one per
     * row of the entry that the filters or the given paths name, else one per bill. Sorted by
     * orderBy ("a, b desc").
     */
    public static List<Row> select(String entity, QFilter[] filters, Collection<String> paths, String orderBy) {
        List<String> allPaths = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectProperties(allPaths);
                }
            }
        }
        List<Row> result = new ArrayList<>();
        for (DynamicObject bill : load(entity)) {
            String entryKey = null;
            for (String path : allPaths) {
                entryKey = entryKeyOf(bill, path);
                if (entryKey != null) {
                    break;
                }
            }
            List<DynamicObject> entryRows = entryKey == null ? null : bill.getDynamicObjectCollection(entryKey);
            if (entryRows == null || entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Row row = new Row(bill, entryKey, entryRow);
                if (matches(filters, row)) {
                    result.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Row> comparator = null;
            for (String order : orderBy.split(",")) {
                final String[] parts = order.trim().split("\\s+");
                Comparator<Row> one = (a, b) -> QFilter.compareValues(a.get(parts[0]), b.get(parts[0]));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    one = one.reversed();
                }
                comparator = comparator == null ? one : comparator.thenComparing(one);
            }
            result.sort(comparator);
        }
        return result;
    }

    private static boolean matches(QFilter[] filters, Row row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row::get)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The entry a path goes through ("entry.e_amount", or a bare field of an entry), else null.
     */
    public static String entryKeyOf(DynamicObject bill, String path) {
        String first = path.split("\\.")[0];
        MainEntityType type = bill.getDataEntityType();
        if (type.isOpen()) {
            return bill.getValues().get(first) instanceof DynamicObjectCollection ? first : null;
        }
        if (type.getEntryType(first) != null) {
            return first;
        }
        return type.getProperty(first) == null ? type.getEntryKeyOf(first) : null;
    }

    /**
     * A bill with one of its entry rows (or none); paths through the entry read that row.
     */
    public static final class Row {

        public final DynamicObject bill;

        public final String entryKey;

        public final DynamicObject entryRow;

        Row(DynamicObject bill, String entryKey, DynamicObject entryRow) {
            this.bill = bill;
            this.entryKey = entryKey;
            this.entryRow = entryRow;
        }

        public Object get(String path) {
            if (entryKey == null || !entryKey.equals(entryKeyOf(bill, path))) {
                return bill.get(path);
            }
            if (entryRow == null) {
                return null;
            }
            return entryRow.get(path.startsWith(entryKey + ".") ? path.substring(entryKey.length() + 1) : path);
        }
    }
}
