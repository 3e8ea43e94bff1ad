/*
 * Reads JSON text into maps and walks nested maps along a key path of map keys. getNestedValue and
 * cloneAndUpdateNestedValue split the path into parent keys, which getNestedMap resolves, and a
 * final key. That key is read from, or written into, the parent map. The update works on a JSON
 * round-trip copy, so the caller's map is left unchanged.
 */
package com.ralmemex.logging.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapTool {

    private static final Logger LOG = LoggerFactory.getLogger(MapTool.class);

    /**
     * A parse failure is logged and gives an empty map, so callers cannot tell bad JSON from an
     * empty object.
     */
    public Map<String, Object> fromJsonText(String json) {
        try {
            return new ObjectMapper().readValue(json, HashMap.class);
        } catch (IOException e) {
            LOG.warn("Failed To Convert JSON Text To Map", e);
            return new HashMap<>();
        }
    }

    /**
     * Each key descends one level. A missing key gives null, and a value at a key that is not a
     * map raises ClassCastException. A null or empty path returns data itself.
     */
    public Map<String, Object> getNestedMap(Map<String, Object> data, String... keyPath) {
        if (keyPath == null || keyPath.length == 0) {
            return data;
        }
        Map<String, Object> subMap = data;
        for (String key : keyPath) {
            subMap = (Map<String, Object>) subMap.get(key);
            if (subMap == null) {
                return null;
            }
        }
        return subMap;
    }

    /**
     * An empty keyPath fails in copyOfRange, and a missing parent makes nested null, so get throws
     * NullPointerException. clazz only fixes T, and the unchecked cast is not checked here.
     */
    public <T> T getNestedValue(Map<String, Object> data, Class<T> clazz, String... keyPath) {
        String[] path = Arrays.copyOfRange(keyPath, 0, keyPath.length - 1);
        String lastKey = keyPath[keyPath.length - 1];
        Map<String, Object> nested = this.getNestedMap(data, path);
        return (T) nested.get(lastKey);
    }


    /**
     * Deep-copies through a JSON round trip, so data is left untouched and the copy holds plain
     * JSON types. Returns null if serialization fails or a parent key on the path is missing.
     */
    public Map<String, Object> cloneAndUpdateNestedValue(Map<String, Object> data, Object value, String... keyPath) {

        // For the path a,b,c the parents are a,b and c is the key that gets set. An empty keyPath
        // fails here before any copy is made.
        String[] path = Arrays.copyOfRange(keyPath, 0, keyPath.length - 1);
        String lastKey = keyPath[keyPath.length - 1];


        try {
            String jsonText = new ObjectMapper().writeValueAsString(data);
            Map<String, Object> cloned = this.fromJsonText(jsonText);
            Map<String, Object> nestedCloned = this.getNestedMap(cloned, path);
            if (nestedCloned == null) {
                return null;
            }
            nestedCloned.put(lastKey, value);
            return cloned;
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }

}
