/*
 * Deserializes JSON response envelopes, each holding a status, a message and a typed data payload,
 * using one shared Gson with the EnumOrdinalTypeAdapterFactory registered. Each fromJson variant
 * builds a ParameterizedTypeImpl, so Gson knows the concrete type of data: a single class, a List
 * of it, or a Map. fromArrayJson falls back to parsing without a data type and drops data when the
 * payload cannot be read as a list.
 */
package com.daldario.client.remoting.restful.response;

import com.daldario.client.remoting.restful.gson.EnumOrdinalTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * @title: 公共应答
 */
public class CommonResponse<T> {

    /**
     * Runtime description of a generic type such as CommonResponse<User>, needed because erasure
     * leaves Class<T> alone unable to tell Gson what data holds.
     */
    public static class ParameterizedTypeImpl implements ParameterizedType {
        private final Class raw;
        private final Type[] types;

        public ParameterizedTypeImpl(Class raw, Type[] types) {
            this.raw = raw;
            // A null argument array becomes an empty one, so getActualTypeArguments never returns
            // null.
            this.types = types == null ? new Type[0] : types;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return this.types;
        }

        @Override
        public Type getRawType() {
            return this.raw;
        }

        @Override
        public Type getOwnerType() {
            // Null owner marks the described type as top-level.
            return null;
        }
    }

    private int status;
    private String msg;
    private T data;

    private static final Gson GSON = new Gson().newBuilder()
            .registerTypeAdapterFactory(EnumOrdinalTypeAdapterFactory.create())
            .create();

    /**
     * 成功代码：1
     */
    public static final int SUCCESS_CODE = 1;

    /**
     * 无效的token
     */
    public static final int INVALID_TOKEN_CODE = 3842;


    public CommonResponse() {
    }

    public static CommonResponse<?> fromJson(String json) {
        // Without a type argument, Gson reads data as for Object, so a JSON object in data becomes
        // a map and JSON numbers become Double.
        return GSON.fromJson(json, CommonResponse.class);
    }

    public static <T> CommonResponse<T> fromJson(String json, Class<T> dataClass) {
        // For example, fromJson(json, User.class) asks Gson for CommonResponse<User>, so data is
        // built as a User.
        Type type = new ParameterizedTypeImpl(CommonResponse.class, new Class[]{dataClass});
        return GSON.fromJson(json, type);
    }

    public static <T> CommonResponse<List<T>> fromArrayJson(String json, Class<T> dataClass) {
        Type dataType = new ParameterizedTypeImpl(List.class, new Class[]{dataClass});
        // Nests two parameterized types: for User.class the target is CommonResponse<List<User>>.
        Type type = new ParameterizedTypeImpl(CommonResponse.class, new Type[]{dataType});
        try {
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            // data无法解析为列表时，只保留状态和消息
            CommonResponse<?> response = fromJson(json);
            response.setData(null);
            return (CommonResponse<List<T>>) response;
        }
    }

    public static <K, R> CommonResponse<Map<K, R>> formMapJson(String json, Class<K> classK, Class<R> classR) {
        // Keys are read from the JSON object's member names and converted to classK; values are
        // converted to classR.
        Type dataType = new ParameterizedTypeImpl(Map.class, new Class[]{classK, classR});
        Type type = new ParameterizedTypeImpl(CommonResponse.class, new Type[]{dataType});
        return GSON.fromJson(json, type);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public static Gson getGson() {
        return GSON;
    }
}
