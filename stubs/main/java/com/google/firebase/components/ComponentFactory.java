/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package com.google.firebase.components;

public interface ComponentFactory {
    Object create(RestrictedComponentContainer container);
}
