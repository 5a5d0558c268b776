/*
 * Holds one client-side value and calls each registered listener with the new and old value
 * whenever set is called.
 */
package io.github.dorralor.util;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ChangeableValue<T> {
    private T _v;
    private List<Lisener<T>> liseners = new ArrayList<>();

    public ChangeableValue(T v) {
        _v = v;
    }

    public T get() {
        return _v;
    }

    public void addLisener(Lisener<T> lisener) {
        liseners.add(lisener);
    }

    public void set(T v) {
        // Runs before the assignment, so get() inside a callback still returns the old value.
        liseners.forEach(lisener -> lisener.callback(v, _v));
        _v = v;
    }

    @Environment(EnvType.CLIENT)
    public interface Lisener<T> {
        void callback(T newValue, T oldValue);
    }
}
