/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package com.google.android.material.internal;

public class ViewUtils$RelativePadding {
    public int start;
    public int end;
    public int bottom;
}
