/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package com.google.mlkit.vision.barcode.internal;

import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;

/** Holds the parts that it is made from. */
public class zzg {
    public final zzi zza;
    public final ExecutorSelector zzb;
    public final MlKitContext zzc;

    public zzg(zzi zza, ExecutorSelector zzb, MlKitContext zzc) {
        this.zza = zza;
        this.zzb = zzb;
        this.zzc = zzc;
    }
}
