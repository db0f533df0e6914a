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
     * Reads a JSON array into a new collection of the target class, its elements of type
     * elementTypes[0].
     */
    @SuppressWarnings("unchecked")
    public static Object cast(String json, Class<?> target, Class<?>[] elementTypes) throws IOException {
        try {
            Collection<Object> collection = (Collection<Object>) target.getDeclaredConstructor().newInstance();
            collection.addAll(JSON.parseArray(json, elementTypes[0]));
            return collection;
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
