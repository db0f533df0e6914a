/*
 * Stand-in for the platform's EntityMetadataCache: entity types read once from the schema files
 * src/main/resources/entity/<key>.json ({"table", "columns", "fields", "entries", "controls",
 * "captions"}); an entity without a file is open.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = read(entityName);
            TYPES.put(entityName, type);
        }
        return type;
    }

    private static MainEntityType read(String entityName) {
        String text;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("entity/" + entityName + ".json")) {
            if (in == null) {
                return new BillEntityType(entityName, true);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the schema of " + entityName, e);
        }
        JSONObject schema = JSON.parseObject(text, Feature.OrderedField);
        BillEntityType type = new BillEntityType(entityName, false);
        type.setTable(schema.getString("table"));
        putAll(type.getColumns(), schema.getJSONObject("columns"));
        putAll(type.getControls(), schema.getJSONObject("controls"));
        putAll(type.getCaptions(), schema.getJSONObject("captions"));
        addFields(type, schema.getJSONObject("fields"));
        JSONObject entries = schema.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                MainEntityType rowType = new MainEntityType(entryKey, false);
                addFields(rowType, entries.getJSONObject(entryKey));
                type.addProperty(new DynamicProperty(entryKey, rowType));
            }
        }
        return type;
    }

    private static void putAll(Map<String, String> target, JSONObject values) {
        if (values != null) {
            for (String key : values.keySet()) {
                target.put(key, values.getString(key));
            }
        }
    }

    private static void addFields(MainEntityType type, JSONObject fields) {
        if (fields != null) {
            for (String field : fields.keySet()) {
                type.addProperty(new DynamicProperty(field, fields.getString(field)));
            }
        }
    }
}
