/*
 * Stand-in for the platform's SaveServiceHelper: stores objects in the stand-in's store, giving
 * new objects and their entry rows ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    /**
     * Saves all objects in one call; they carry their ids afterwards.
     */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
        return dataEntities;
    }

    /**
     * Saves the objects and returns them as stored, with their references filled from the store.
     */
    public static Object[] save(MainEntityType type, Object[] dataEntities) {
        Object[] saved = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = (DynamicObject) dataEntities[i];
            DataStore.save(dataEntity);
            saved[i] = DataStore.load(type.getName(), dataEntity.getPkValue());
        }
        return saved;
    }
}
