/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package com.google.mlkit.common.model;

import java.util.function.Supplier;

public class RemoteModelManager$RemoteModelManagerRegistration {
    /** The provider of the model manager. */
    public final Supplier<Object> zzb;

    public RemoteModelManager$RemoteModelManagerRegistration(Supplier<Object> provider) {
        this.zzb = provider;
    }
}
