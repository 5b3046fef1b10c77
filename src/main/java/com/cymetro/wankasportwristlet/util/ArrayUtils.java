/*
 * Joins two arrays into a new array of the same element type.
 */
package com.cymetro.wankasportwristlet.util;

import java.lang.reflect.Array;

public class ArrayUtils {
    /**
     * clazz supplies the runtime component type that a generic array needs; e.g.
     * concat(String.class, {a, b}, c) returns {a, b, c}, and neither input is modified.
     */
    public static <T> T[] concat(Class<T> clazz, T[] first, T... second) {
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(clazz, first.length + second.length);
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

}
