/*
 * Stand-in for the platform's ExtendedDataEntitySet: the data entities of a conversion, found by
 * their entity key.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class ExtendedDataEntitySet {

    private final List<ExtendedDataEntity> entities = new ArrayList<>();

    public void add(ExtendedDataEntity entity) {
        entities.add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> found = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            if (entity.getDataEntity().getDataEntityType().getName().equals(entityKey)) {
                found.add(entity);
            }
        }
        return found.toArray(new ExtendedDataEntity[0]);
    }
}
