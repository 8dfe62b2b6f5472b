/*
 * Map from long keys to int values kept as two parallel arrays sorted ascending by key; lookups
 * are binary searches over the first size slots, and slots past size are unused.
 */
package org.telegram.messenger.support;

import java.util.Arrays;

public class LongSparseIntArray {
    private long[] keys = new long[8];
    private int[] values = new int[8];
    private int size;

    public int get(long key, int valueIfKeyNotFound) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        return i >= 0 ? values[i] : valueIfKeyNotFound;
    }

    /**
     * An existing key is overwritten in place. Otherwise ~i turns binarySearch's negative result
     * into the insertion point: with keys [3, 7] and size 2, put(5) searches to -2, ~(-2) is 1, 7
     * shifts to slot 2 and 5 lands in slot 1.
     */
    public void put(long key, int value) {
        int i = Arrays.binarySearch(keys, 0, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        // Full arrays double together, so capacity goes 8, 16, 32 and both arrays keep the same
        // length.
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }
}
