/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package com.google.android.datatransport.runtime.time;

public interface Clock {
    long getTime();
}
