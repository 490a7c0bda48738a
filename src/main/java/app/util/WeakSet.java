/*
 * Collection of distinct objects held only weakly, as keys of a WeakHashMap with a placeholder
 * value. An element disappears once it is garbage-collected elsewhere, so size, contains and
 * iteration can change without any remove call.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.WeakHashMap;

public final class WeakSet<T> implements Collection<T> {

    public final WeakHashMap<T, Boolean> map = new WeakHashMap<>();

    @Override
    public boolean add(T object) {
        // Returns false for an object already present, so each element is kept once. A null
        // element is allowed, because WeakHashMap accepts a null key.
        if (!map.containsKey(object)) {
            map.put(object, true);
            return true;
        }
        return false;
    }

    @Override
    public <T1> T1[] toArray(T1[] array) {
        return map.keySet().toArray(array);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return false;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean contains(Object object) {
        return map.containsKey(object);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public boolean remove(Object object) {
        // The stored value is never null, so a non-null result means the object was present.
        return map.remove(object) != null;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return false;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return false;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Object[] toArray() {
        return map.keySet().toArray();
    }
}
