/*
 * Keeps a one-to-one pairing in two parallel lists, where the key at index i belongs to the value
 * at the same index. Lookups in either direction find the index with equals-based indexOf on one
 * list and read the other list at that index. put is the only way to add pairs, and it refuses any
 * pair that would break the shared index.
 */
package com.cymetro.wankasportwristlet.util;

import java.util.ArrayList;
import java.util.List;

public class BiMap<K, V> {
    private List<K> keys = new ArrayList<K>();
    private List<V> values = new ArrayList<V>();

    /**
     * 放入一对映射
     * <p/>
     * <b>注意：</b>用来操作带有互相对应的数据结构，key和value都需要拥有唯一性
     *
     * @throws java.lang.RuntimeException key和value没有唯一性
     */
    public void put(K key, V value) {
        int keyIndex = keys.indexOf(key);
        int valueIndex = values.indexOf(value);
        // A brand-new pair passes as -1 == -1. A stored key with a different value, or a new key
        // with a stored value, gives unequal indexes and throws, so a key can't be remapped to
        // another value.
        if (keyIndex != valueIndex) {
            throw new RuntimeException("key:value不唯一" + key + "：" + keyIndex + "；" + value + ":" + valueIndex);
        }
        if (keyIndex == -1) {
            // 添加新的数据
            keys.add(key);
            values.add(value);
        } else {
            // 替换旧有的数据
            keys.remove(keyIndex);
            values.remove(keyIndex);

            keys.add(keyIndex, key);
            values.add(keyIndex, value);
        }

    }

    /**
     * 通过value获取其对应的Key
     *
     * @return 如果有对应的key则返回，否则返回null
     */
    public K getKeyByValue(V value) {
        int index = values.indexOf(value);
        return index != -1 ? keys.get(index) : null;
    }

    /**
     * 通过Key获取其对应的value
     *
     * @return 如果有对应的value则返回，否则返回null
     */
    public V getValueByKey(K key) {
        int index = keys.indexOf(key);
        return index != -1 ? values.get(index) : null;
    }

}
