/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package com.google.android.gms.dynamite;

import android.content.Context;

/** The local (zza) and remote (zzb) versions of a module; 0 when there is none. */
public interface DynamiteModule$VersionPolicy$IVersions {
    int zza(Context context, String moduleId);

    int zzb(Context context, String moduleId, boolean forceStaging);
}
