/*
 * Stand-in for the platform's ExtendedDataEntity: a data entity handed to a conversion plug-in,
 * with the variables the conversion attaches to it (such as "ConvertSource", its source rows).
 * getValue reads a variable, else the entity's field; setValue writes the entity's field.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    private final Map<String, Object> variables = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The host's part: attaches a variable (e.g. "ConvertSource") to the entity.
     */
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getValue(String name) {
        return variables.containsKey(name) ? variables.get(name) : dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
