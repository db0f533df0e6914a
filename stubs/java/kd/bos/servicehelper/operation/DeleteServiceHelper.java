/*
 * Stand-in for the platform's DeleteServiceHelper: removes objects from the stand-in's store by pk
 * or by filter.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {

    public static void delete(MainEntityType type, Object[] pks) {
        for (Object pk : pks) {
            DataStore.delete(type.getName(), pk);
        }
    }

    public static void delete(String entity, QFilter[] filters) {
        for (DataStore.Row row : DataStore.select(entity, filters, new ArrayList<String>(), null)) {
            DataStore.delete(entity, row.bill.getPkValue());
        }
    }
}
