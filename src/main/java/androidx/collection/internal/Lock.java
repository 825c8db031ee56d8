/*
 * Implements several unrelated platform and library callback interfaces in one class, with the int
 * given at construction choosing which object the component factory builds. The camcorder profile,
 * clock and Mac lookups hand straight off to platform and JCA calls. The version policy queries
 * the versions object in a fixed order, and the diagnostics callbacks ignore what they receive.
 */
package androidx.collection.internal;

import android.content.Context;
import android.media.CamcorderProfile;

import androidx.camera.camera2.internal.CamcorderProfileHelper;
import androidx.profileinstaller.ProfileInstaller$DiagnosticsCallback;
import androidx.room.RoomDatabase$MigrationContainer;

import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.gms.dynamite.DynamiteModule$VersionPolicy;
import com.google.android.gms.dynamite.DynamiteModule$VersionPolicy$IVersions;
import com.google.android.material.internal.ViewUtils$RelativePadding;
import com.google.crypto.tink.subtle.EngineWrapper;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.RestrictedComponentContainer;
import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.RemoteModelManager$RemoteModelManagerRegistration;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.internal.zzg;
import com.google.mlkit.vision.barcode.internal.zzi;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Mac;

public class Lock implements CamcorderProfileHelper, ProfileInstaller$DiagnosticsCallback, Clock, DynamiteModule$VersionPolicy, EngineWrapper, ComponentFactory {
    /**
     * Only create reads this value; each other method behaves the same whatever it holds.
     */
    public final int classId;

    public Lock(int classId) {
        this.classId = classId;
    }

    @Override // com.google.android.gms.dynamite.DynamiteModule.VersionPolicy
    public ViewUtils$RelativePadding selectModule(Context context, String moduleId, DynamiteModule$VersionPolicy$IVersions iVersions) {
        // Fields that are not set below keep their defaults, so a result where both queries return
        // 0 has bottom left unset.
        ViewUtils$RelativePadding relativePadding = new ViewUtils$RelativePadding();
        // zza is asked first and wins: if it is nonzero, bottom becomes -1 and zzb is never
        // called.
        int zza = iVersions.zza(context, moduleId);
        relativePadding.start = zza;
        if (zza != 0) {
            relativePadding.bottom = -1;
        } else {
            // Reached only when zza gave 0; for example, zzb returning 5 gives start 0, end 5 and
            // bottom 1.
            int zzb = iVersions.zzb(context, moduleId, true);
            relativePadding.end = zzb;
            if (zzb != 0) {
                relativePadding.bottom = 1;
            }
        }
        return relativePadding;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public Object create(RestrictedComponentContainer restrictedComponentContainer) {
        // Only 15 and 16 are special-cased; every other classId falls to the default branch.
        switch (this.classId) {
            case 15:
                Set<RemoteModelManager$RemoteModelManagerRegistration> registrations = restrictedComponentContainer.setOf(RemoteModelManager$RemoteModelManagerRegistration.class);
                RoomDatabase$MigrationContainer migrationContainer = new RoomDatabase$MigrationContainer();
                migrationContainer.mMigrations = new HashMap();
                Iterator<RemoteModelManager$RemoteModelManagerRegistration> it = registrations.iterator();
                while (it.hasNext()) {
                    RemoteModelManager$RemoteModelManagerRegistration registration = it.next();
                    // Every registration is stored under the same key, so the map holds at most
                    // one entry: the last one iterated wins, and an empty set leaves the map
                    // empty.
                    migrationContainer.mMigrations.put(CustomRemoteModel.class, registration.zzb);
                }
                return migrationContainer;
            case 16:
                // Passes a provider rather than an instance, so the Lock component is looked up
                // through it later instead of now.
                return new RemoteModelManager$RemoteModelManagerRegistration(restrictedComponentContainer.getProvider(Lock.class));
            default:
                // All three dependencies are fetched from the container when this branch runs.
                return new zzg(restrictedComponentContainer.get(zzi.class), restrictedComponentContainer.get(ExecutorSelector.class), restrictedComponentContainer.get(MlKitContext.class));
        }
    }

    @Override
    public CamcorderProfile get(int cameraId, int quality) {
        // Pair with hasProfile to check first, since this only forwards the camera and quality
        // arguments.
        return CamcorderProfile.get(cameraId, quality);
    }

    // Falls back to the default provider when none is given
    @Override
    public Object getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // An unknown algorithm surfaces as NoSuchAlgorithmException from either call.
        return provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
    }

    @Override
    public long getTime() {
        // Wall-clock milliseconds, so values can move backwards if the system clock is changed.
        return System.currentTimeMillis();
    }

    @Override
    public boolean hasProfile(int cameraId, int quality) {
        return CamcorderProfile.hasProfile(cameraId, quality);
    }

    public boolean isPrecomputedText(CharSequence sequence) {
        // Answers false for any input, including null.
        return false;
    }

    @Override
    public void onDiagnosticReceived() {}

    @Override
    public void onResultReceived(int i, Serializable serializable) {}
}
