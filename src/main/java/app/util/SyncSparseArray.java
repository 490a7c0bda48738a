/*
 * SparseArray whose clear, delete, get and put each run under the public lock object. Other
 * methods and multi-step sequences are covered only if callers synchronize on lock themselves.
 */
package app.util;

import android.util.SparseArray;

public final class SyncSparseArray<E> extends SparseArray<E> {

    public final Object lock = new Object();

    public SyncSparseArray() {
        super(5);
    }

    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }

    @Override
    public void delete(int key) {
        synchronized (lock) {
            super.delete(key);
        }
    }

    @Override
    public E get(int key) {
        synchronized (lock) {
            return super.get(key);
        }
    }

    @Override
    public void put(int key, E value) {
        synchronized (lock) {
            super.put(key, value);
        }
    }
}
