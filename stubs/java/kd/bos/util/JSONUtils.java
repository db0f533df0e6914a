/*
 * Stand-in for the platform's JSONUtils: reads JSON into Java objects through fastjson; bad JSON
 * is reported as an IOException.
 */
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

    /**
     * Reads the JSON into an object of the target class; for a collection target, elementTypes[0]
     * gives the type of its elements.
     */
    @SuppressWarnings("unchecked")
    public static Object cast(String json, Class<?> target, Class<?>[] elementTypes) throws IOException {
        try {
            if (Collection.class.isAssignableFrom(target) && elementTypes != null && elementTypes.length > 0) {
                Collection<Object> collection = (Collection<Object>) target.getDeclaredConstructor().newInstance();
                collection.addAll(JSON.parseArray(json, elementTypes[0]));
                return collection;
            }
            return JSON.parseObject(json, target);
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
