/*
 * Static helpers built on commons-lang3 FieldUtils with forceAccess set to true, so private
 * fields, such as the @Placeholders fields, can be read and written.
 */
package com.zenmedex.wfexecutor.utils;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Reads and writes a field whatever its visibility.
 */
public class ReflectionUtil {

    /**
     * IllegalAccessException is wrapped in a RuntimeException, so callers need no
     * checked-exception handling.
     */
    public static Object getValue(Object target, Field field) {
        try {
            return FieldUtils.readField(field, target, true);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes value into the field even when it is private; failures surface as RuntimeException.
     */
    public static void setValue(Object target, Field field, Object value) {
        try {
            FieldUtils.writeField(field, target, value, true);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
