/*
 * Maps a comparable value to one of several results by where it falls among sorted thresholds,
 * with one more result than there are thresholds; toMap separately pairs two equal-length arrays
 * into a HashMap.
 */
package com.cymetro.wankasportwristlet.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ThresholdLookup<K extends Comparable<K>, V>  {
    /**
     * Pairs keys[i] with values[i]; a repeated key keeps the later value.
     */
    public static <K,V> Map<K, V> toMap(K[] keys, V... values){
        if (keys.length != values.length) {
            throw new RuntimeException("长度错误：" + keys.length + ", " + values.length);
        }
        Map<K,V> map = new HashMap<K, V>();
        for (int i=0; i<keys.length; i++){
            map.put(keys[i], values[i]);
        }
        return map;
    }

    private V[] values;
    private K[] keys;
    public ThresholdLookup(K[] keys, V[] values) {
        if (keys.length + 1 != values.length) {
            throw new RuntimeException("长度错误：" + keys.length + ", " + values.length);
        }

        // Sorts the caller's keys array in place but does not reorder values, so values must
        // already follow ascending key order.
        Arrays.sort(keys);
        this.keys = keys;
        this.values = values;
    }

    /**
     * Returns the value for the first key greater than value, or the last value when there is
     * none; e.g. keys {10, 20} with values {a, b, c} map 5 to a, 10 to b and 25 to c.
     */
    public V lookup(K value){
        int i;
        for (i =0; i< keys.length; i++ ){
            if (value.compareTo(keys[i]) < 0){//k < thresh
                break;
            }
        }
        return  values[i];
    }
}
