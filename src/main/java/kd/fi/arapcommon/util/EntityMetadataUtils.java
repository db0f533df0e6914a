/*
 * Questions about the entity type of a data entity.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityMetadataUtils {

    private EntityMetadataUtils() {
    }

    /**
     * True when the entity type of the data entity has a property of that name.
     */
    public static boolean isExistProperty(DynamicObject dataEntity, String propName) {
        return dataEntity.getDataEntityType().getProperties().containsKey(propName);
    }
}
