/*
 * Stand-in for the DynamoDB object mapper (aws-android-sdk-ddb-mapper, not served): a small working
 * replacement of the table service. The tables are read from the JSON file that the system
 * property "dynamodb.tables.file" names, shaped {"tableName": [item, ...]}, each item a JSON
 * object of attributes. No file, table or item gives null, as a load from DynamoDB does.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * load scans the table's array in order and fills the first item whose hash-key attribute,
 * compared as a string, equals String.valueOf(hashKey); only attributes present in that item are
 * set, each through the setter named after its public annotated getter.
 */
public class DynamoDBMapper {
    public static final String TABLES_FILE_PROPERTY = "dynamodb.tables.file";

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Finds the item of type's table whose hash key equals hashKey and fills a new instance through
     * the setters of the annotated getters.
     */
    public <T> T load(Class<T> type, Object hashKey) {
        JSONArray items = readTable(type.getAnnotation(DynamoDBTable.class).tableName());
        if (items == null) {
            return null;
        }
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (String.valueOf(hashKey).equals(item.optString(hashKeyName(type), null))) {
                    return fill(type.getDeclaredConstructor().newInstance(), item);
                }
            }
            return null;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException("Cannot map an item to " + type.getName(), e);
        }
    }

    private static String hashKeyName(Class<?> type) {
        for (Method getter : type.getMethods()) {
            if (getter.isAnnotationPresent(DynamoDBHashKey.class)) {
                return getter.getAnnotation(DynamoDBHashKey.class).attributeName();
            }
        }
        throw new IllegalStateException(type.getName() + " has no @DynamoDBHashKey");
    }

    private static <T> T fill(T object, JSONObject item) throws ReflectiveOperationException, JSONException {
        for (Method getter : object.getClass().getMethods()) {
            DynamoDBAttribute attribute = getter.getAnnotation(DynamoDBAttribute.class);
            if (attribute != null && item.has(attribute.attributeName())) {
                Method setter = object.getClass().getMethod("set" + getter.getName().substring(3), getter.getReturnType());
                setter.invoke(object, toJava(item.get(attribute.attributeName())));
            }
        }
        return object;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toJava(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static JSONArray readTable(String tableName) {
        String file = System.getProperty(TABLES_FILE_PROPERTY);
        if (file == null || !Files.isRegularFile(Paths.get(file))) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))
                    .optJSONArray(tableName);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the tables file " + file, e);
        }
    }

    public static class Builder {
        /**
         * The client is ignored, as is the configuration below, so build gives a mapper that reads
         * only the local tables file, whereas the SDK's mapper uses them to reach the service.
         */
        public Builder dynamoDBClient(AmazonDynamoDBClient dynamoDBClient) {
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration awsConfiguration) {
            return this;
        }

        public DynamoDBMapper build() {
            return new DynamoDBMapper();
        }
    }
}
