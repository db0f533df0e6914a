/*
 * Stand-in for the platform's Row: one row of a DataSet, its values by column name (any case).
 */
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    /**
     * The column's value as a Long, null when the column holds no value.
     */
    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }
}
