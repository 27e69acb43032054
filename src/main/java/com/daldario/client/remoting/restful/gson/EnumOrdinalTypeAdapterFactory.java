/*
 * Gson factory that writes enums as their ordinal numbers and reads them back from those numbers
 * instead of from names. create(Gson, TypeToken) answers only for enum types; it returns null,
 * leaving the type to Gson's other factories, for non-enums, for Enum itself and for enums marked
 * IgnoreEnumIntConvert. The adapter it builds captures the enum's constants once and turns an
 * ordinal back into a constant by indexing into them.
 */
package com.daldario.client.remoting.restful.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 枚举按序号(ordinal)读写，标注了IgnoreEnumIntConvert的枚举交给Gson按名称处理
 */
public class EnumOrdinalTypeAdapterFactory implements TypeAdapterFactory {

    public static TypeAdapterFactory create() {
        return new EnumOrdinalTypeAdapterFactory();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Enum.class itself has no constants to index, so it is declined along with the non-enum
        // types.
        if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
            return null;
        }
        // 带方法体的枚举常量是枚举的匿名子类
        if (!rawType.isEnum()) {
            rawType = rawType.getSuperclass();
        }
        // The marker is looked up on the declaring enum, so a constant with its own body follows
        // its enum's choice.
        if (rawType.isAnnotationPresent(IgnoreEnumIntConvert.class)) {
            return null;
        }
        // getEnumConstants returns the constants in ordinal order, so constants[i] has ordinal i
        // and read can index the array directly.
        final T[] constants = (T[]) rawType.getEnumConstants();
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(((Enum<?>) value).ordinal());
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // For an enum of three constants, 2 reads the third constant, while 3 or -1 falls
                // outside the array and reads null.
                int ordinal = in.nextInt();
                // 未知序号同Gson对未知枚举名的处理：读为null
                return ordinal >= 0 && ordinal < constants.length ? constants[ordinal] : null;
            }
        };
    }
}
