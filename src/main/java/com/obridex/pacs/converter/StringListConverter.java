package com.obridex.pacs.converter;

import com.google.gson.Gson;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a String[] in one text column as a JSON array, for example ["CT HEAD","CT CHEST"], so
 * values may hold commas. A null array is stored as null and an empty one as "[]".
 *
 * <p>A column value that is not a JSON array is read as a comma-separated list.
 */
@Converter
public class StringListConverter implements AttributeConverter<String[], String> {

    /**
     * One shared instance; Gson is thread-safe.
     */
    private static final Gson GSON = new Gson();

    @Override
    public String convertToDatabaseColumn(String[] attribute) {
        if (attribute == null) {
            return null;
        }
        return GSON.toJson(attribute);
    }

    @Override
    public String[] convertToEntityAttribute(String dbData) {
        if (dbData == null) {
            return null;
        }
        String value = dbData.trim();
        // A blank column reads as an empty array, not null.
        if (value.isEmpty()) {
            return new String[0];
        }
        if (value.startsWith("[")) {
            // A value starting with "[" that is not a valid JSON string array throws
            // JsonSyntaxException.
            return GSON.fromJson(value, String[].class);
        }
        // "a, b" gives ["a","b"]. Trailing empty parts are dropped by split ("a,b," gives two),
        // but inner ones stay ("a,,b" gives three).
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
