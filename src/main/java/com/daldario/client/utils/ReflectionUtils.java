package com.daldario.client.utils;

import java.lang.reflect.Field;

/**
 * Sets a field named in a config file from its text.
 */
public class ReflectionUtils {

    /**
     * Converts value to the field's type (text, whole numbers, true/false); an empty value clears
     * an object field. A name that is no field of the target is ignored.
     */
    public static void setFieldValueToFieldType(Object target, String fieldName, String value) {
        try {
            // getDeclaredField sees only fields declared on the target's own class. An inherited
            // field name is ignored just like an unknown one.
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            // A field of any type other than String, int/Integer, long/Long or boolean/Boolean is
            // left unchanged.
            Class<?> type = field.getType();
            if (value == null || value.isEmpty()) {
                // Primitive fields keep their value on empty input, because null cannot be set on
                // them.
                if (!type.isPrimitive()) {
                    field.set(target, null);
                }
            } else if (type == String.class) {
                field.set(target, value);
            } else if (type == Integer.class || type == int.class) {
                // Text that is not a number throws NumberFormatException, which this method does
                // not catch.
                field.set(target, Integer.valueOf(value));
            } else if (type == Long.class || type == long.class) {
                field.set(target, Long.valueOf(value));
            } else if (type == Boolean.class || type == boolean.class) {
                // Only "true", in any letter case, gives true; every other text gives false.
                field.set(target, Boolean.valueOf(value));
            }
        } catch (NoSuchFieldException e) {
            // Not a setting of the target.
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
