/*
 * Stand-in for the platform's BusinessDataServiceHelper: loads whole objects from the stand-in's
 * store (DataStore). Null filters load all rows; the selector is not needed, as objects are
 * always loaded whole, with their references.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return load(entity, selector, filters, null);
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DataStore.Row row : DataStore.select(entity, filters, Collections.<String>emptyList(), orderBy)) {
            if (!bills.contains(row.bill)) {
                bills.add(row.bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /**
     * The first matching object, null when none.
     */
    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        DynamicObject[] bills = load(entity, selector, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selector, QFilter[] filters) {
        return loadSingle(entity, selector, filters);
    }
}
