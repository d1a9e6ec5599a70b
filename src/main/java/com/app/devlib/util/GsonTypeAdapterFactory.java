/*
 * Gson factory that wraps the adapter Gson would otherwise pick for each type. Writing is passed
 * straight through; reading first takes the whole value as a tree and then lets the wrapped
 * adapter convert it, turning conversion errors into null so one bad field does not fail the whole
 * object.
 */
package com.app.devlib.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 容错解析：值与字段类型不符（如数字、对象、列表字段给了""）时按null处理，基本类型字段保持默认值
 */
public class GsonTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the wrapper does not wrap itself and recurse.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // Reading the full value first consumes it from the stream even when conversion
                // then fails, so the enclosing object continues at its next field.
                JsonElement element = JsonParser.parseReader(in);
                try {
                    return delegate.fromJsonTree(element);
                } catch (JsonSyntaxException | IllegalStateException | NumberFormatException e) {
                    return null;
                }
            }
        };
    }
}
