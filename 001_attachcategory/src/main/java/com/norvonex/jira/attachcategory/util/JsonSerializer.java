package com.norvonex.jira.attachcategory.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.stereotype.Component;

/**
 * JSON form of the plug-in's objects: stored settings, cache entries and REST answers.
 * The mapping is field based: all fields (any visibility) are written and read, getters and setters are not used,
 * so objects without setters or without public getters keep their state. Unknown properties are ignored.
 */
@Component
public class JsonSerializer {

    private final ObjectMapper objectMapper;

    public JsonSerializer() {
        objectMapper = new ObjectMapper();
        objectMapper.setVisibility(JsonMethod.ALL, Visibility.NONE);
        objectMapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);
        objectMapper.setVisibility(JsonMethod.CREATOR, Visibility.DEFAULT);
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
    }

    public String serialize(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot serialize " + object.getClass().getName() + " to JSON", e);
        }
    }

    public <T> T deserialize(String json, Class<T> type) {
        try {
            return objectMapper.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot deserialize JSON to " + type.getName(), e);
        }
    }

    public <T> T deserialize(String json, TypeReference<T> type) {
        try {
            return objectMapper.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot deserialize JSON to " + type.getType(), e);
        }
    }
}
