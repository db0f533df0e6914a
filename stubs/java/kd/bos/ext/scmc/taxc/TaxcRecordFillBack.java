/*
 * Stand-in for the platform's TaxcRecordFillBack: the values a trading-tax fill-back writes into
 * the bill's model, header fields by key and rows of the taxed entry by row index.
 */
package kd.bos.ext.scmc.taxc;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxcRecordFillBack {

    private final Map<String, Object> headValues = new LinkedHashMap<>();

    private final Map<Integer, Map<String, Object>> entryValues = new LinkedHashMap<>();

    public void setHeadValue(String key, Object value) {
        headValues.put(key, value);
    }

    public void setEntryValue(int rowIndex, String key, Object value) {
        entryValues.computeIfAbsent(rowIndex, k -> new LinkedHashMap<>()).put(key, value);
    }

    public Map<String, Object> getHeadValues() {
        return headValues;
    }

    public Map<Integer, Map<String, Object>> getEntryValues() {
        return entryValues;
    }
}
