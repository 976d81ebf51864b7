package jp.fenrarix.jptiertag.api;

import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON through Gson: objects are read as Map<String, Object>, arrays as lists, numbers as Number.
 */
public final class Json {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private Json() {
    }

    public static Object parse(String text) {
        return GSON.fromJson(text, Object.class);
    }

    /**
     * Throws on anything that is not an object, so callers can drop what is malformed.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        throw new IllegalArgumentException("Expected a JSON object");
    }

    public static String write(Map<String, Object> value) {
        return GSON.toJson(value);
    }
}
