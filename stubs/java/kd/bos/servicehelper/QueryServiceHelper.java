/*
 * Stand-in for the platform's QueryServiceHelper: flat rows read from the stand-in's store. Each
 * selector item is a path with an optional alias ("entry.e_amount y_amount"); a reference read
 * without a sub-field gives its id. When entry fields are selected there is one row per entry row,
 * with columns named as selected (e.g. "entry.id").
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return query(entity, selector, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String item : selector.split(",")) {
            String[] parts = item.trim().split("\\s+");
            paths.add(parts[0]);
            names.add(parts[parts.length - 1]);
        }
        MainEntityType rowType = new MainEntityType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        Set<DynamicObject> billsDone = new HashSet<>();
        for (DataStore.Row row : DataStore.select(entity, filters, paths, orderBy)) {
            boolean perEntryRow = false;
            for (String path : paths) {
                perEntryRow |= row.entryKey != null && row.entryKey.equals(DataStore.entryKeyOf(row.bill, path));
            }
            if (!perEntryRow && !billsDone.add(row.bill)) {
                continue;
            }
            DynamicObject flat = new DynamicObject(rowType);
            for (int i = 0; i < paths.size(); i++) {
                Object value = row.get(paths.get(i));
                flat.set(names.get(i), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(flat);
        }
        return result;
    }

    /**
     * The first row, null when nothing matches.
     */
    public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selector, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.select(entity, filters, new ArrayList<String>(), null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.load(entity, pk) != null;
    }
}
