/*
 * Small fixed-capacity map from strings to bytes, kept in three parallel arrays filled in
 * insertion order and searched linearly up to size.
 */
package app.util;

public final class StringByteMap {

    public final int[] hashes;
    public final String[] keys;
    public final byte[] values;
    public int size;

    public StringByteMap(int capacity) {

        if (capacity <= 0)
            throw new IllegalArgumentException("Capacity: " + capacity);

        this.size = 0;
        hashes = new int[capacity];
        keys = new String[capacity];
        values = new byte[capacity];
    }

    public byte getValue(String key) {
        final int len = size;
        // Cached hash codes skip most slots cheaply, and a matching hash is confirmed by length
        // and then characters compared from the end. A missing key returns 0, the same as a stored
        // 0.
        final int hash = key.hashCode();
        for (int i = 0; i < len; i++) {
            if (hashes[i] != hash)
                continue;

            String k = keys[i];
            boolean eq = false;
            int j = k.length();
            if (j == key.length()) {
                eq = true;
                while (j-- != 0) {
                    if (k.charAt(j) != key.charAt(j)) {
                        eq = false;
                        break;
                    }
                }
            }
            if (eq)
                return values[i];
        }
        return 0;
    }

    /**
     * Appends without looking for an existing key, so a repeated key is stored twice and getValue
     * keeps returning the first value. Adding past the constructor's capacity throws.
     */
    public void put(String key, byte value) {
        if (size >= hashes.length)
            throw new IllegalArgumentException("Capacity: " + hashes.length);

        hashes[size] = key.hashCode();
        keys[size] = key;
        values[size] = value;
        ++size;
    }
}
