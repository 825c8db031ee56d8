/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package com.google.firebase.components;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** A container over the components it was built with, looked up by type. */
public class RestrictedComponentContainer {
    private final List<Object> components;

    public RestrictedComponentContainer(Object... components) {
        this.components = Arrays.asList(components);
    }

    /** The first component of the type, or null. */
    public <T> T get(Class<T> type) {
        for (Object c : components) {
            if (type.isInstance(c)) return type.cast(c);
        }
        return null;
    }

    /** Every component of the type, in the order given. */
    public <T> Set<T> setOf(Class<T> type) {
        Set<T> set = new LinkedHashSet<>();
        for (Object c : components) {
            if (type.isInstance(c)) set.add(type.cast(c));
        }
        return set;
    }

    /** Looks the component up when the provider is asked, not before. */
    public Supplier<Object> getProvider(Class<?> type) {
        return () -> get(type);
    }
}
