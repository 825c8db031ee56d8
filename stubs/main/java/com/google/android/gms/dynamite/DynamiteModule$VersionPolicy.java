/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package com.google.android.gms.dynamite;

import android.content.Context;

import com.google.android.material.internal.ViewUtils$RelativePadding;

public interface DynamiteModule$VersionPolicy {
    ViewUtils$RelativePadding selectModule(Context context, String moduleId, DynamiteModule$VersionPolicy$IVersions versions);
}
