/*
 * Robolectric tests of Lock, whose constructor value decides what its shared methods produce. They
 * cover module version selection through a stubbed version provider, and component creation from
 * one container for the values 4, 15 and 16. They also check that getInstance, hasProfile, get and
 * getTime reach the Mac factory, camcorder profiles and the system clock.
 */
package androidx.collection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.CamcorderProfile;

import androidx.room.RoomDatabase$MigrationContainer;

import com.google.android.gms.dynamite.DynamiteModule$VersionPolicy$IVersions;
import com.google.android.material.internal.ViewUtils$RelativePadding;
import com.google.firebase.components.RestrictedComponentContainer;
import com.google.mlkit.common.model.CustomRemoteModel;
import com.google.mlkit.common.model.RemoteModelManager$RemoteModelManagerRegistration;
import com.google.mlkit.common.sdkinternal.ExecutorSelector;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.internal.zzg;
import com.google.mlkit.vision.barcode.internal.zzi;
import com.telvotia.android.AppTest;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;

@RunWith(RobolectricTestRunner.class)
public class LockTest extends AppTest {

    /**
     * The provider's zza always answers local and zzb always answers remote, whatever module is
     * asked.
     */
    private ViewUtils$RelativePadding select(int local, int remote) {
        return new Lock(0).selectModule(getApp(), "module", new DynamiteModule$VersionPolicy$IVersions() {
            @Override public int zza(Context context, String moduleId) { return local; }
            @Override public int zzb(Context context, String moduleId, boolean forceStaging) { return remote; }
        });
    }

    @Test
    public void selectModulePrefersTheLocalVersion() {
        // Local 3 against remote 7: the local copy wins, so start is 3, end 0 and bottom -1.
        ViewUtils$RelativePadding local = select(3, 7);
        assertEquals(3, local.start);
        assertEquals(0, local.end);
        assertEquals(-1, local.bottom);
        // With no local copy (0), remote 7 is chosen and bottom is 1; with neither, bottom is 0.
        ViewUtils$RelativePadding remote = select(0, 7);
        assertEquals(7, remote.end);
        assertEquals(1, remote.bottom);
        assertEquals(0, select(0, 0).bottom);
    }

    @Test
    public void createBuildsComponentsFromTheContainer() {
        // Suppliers with fixed strings let the test tell which registration a result refers to.
        RemoteModelManager$RemoteModelManagerRegistration first = new RemoteModelManager$RemoteModelManagerRegistration(() -> "first");
        RemoteModelManager$RemoteModelManagerRegistration last = new RemoteModelManager$RemoteModelManagerRegistration(() -> "last");
        zzi parts = new zzi();
        ExecutorSelector selector = new ExecutorSelector();
        MlKitContext mlKit = new MlKitContext();
        Lock provided = new Lock(1);
        RestrictedComponentContainer container = new RestrictedComponentContainer(first, parts, last, selector, mlKit, provided);

        // Value 15 maps CustomRemoteModel to the last registration's zzb only; an empty container
        // gives an empty map.
        Map migrations = ((RoomDatabase$MigrationContainer) new Lock(15).create(container)).mMigrations;
        assertEquals(Map.of(CustomRemoteModel.class, last.zzb), migrations);
        assertTrue(((RoomDatabase$MigrationContainer) new Lock(15).create(new RestrictedComponentContainer())).mMigrations.isEmpty());

        // Value 16 hands back, through zzb, the very Lock that was put into the container.
        assertSame(provided, ((RemoteModelManager$RemoteModelManagerRegistration) new Lock(16).create(container)).zzb.get());

        // Value 4 builds a zzg from the container's zzi, executor selector and ML Kit context, the
        // same instances that were passed in.
        zzg barcode = (zzg) new Lock(4).create(container);
        assertSame(parts, barcode.zza);
        assertSame(selector, barcode.zzb);
        assertSame(mlKit, barcode.zzc);
    }

    @Test
    public void engineCamcorderAndClockCalls() throws Exception {
        Lock lock = new Lock(0);
        // Both with no provider and with SunJCE, the Mac must produce the expected digest for the
        // fixed key and message.
        for (Mac mac : new Mac[] {(Mac) lock.getInstance("HmacSHA256", null), (Mac) lock.getInstance("HmacSHA256", Security.getProvider("SunJCE"))}) {
            mac.init(new SecretKeySpec("Jefe".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                    HexFormat.of().formatHex(mac.doFinal("what do ya want for nothing?".getBytes(StandardCharsets.UTF_8))));
        }
        assertEquals("SunJCE", ((Mac) lock.getInstance("HmacSHA256", Security.getProvider("SunJCE"))).getProvider().getName());

        // One high-quality profile for camera 0 gives hasProfile and get something to find; camera
        // 1 has none.
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 2, 5000000, 30, 1920, 1080, 3, 128000, 48000, 2);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, profile);
        assertTrue(lock.hasProfile(0, CamcorderProfile.QUALITY_HIGH));
        assertFalse(lock.hasProfile(1, CamcorderProfile.QUALITY_HIGH));
        assertEquals(1920, lock.get(0, CamcorderProfile.QUALITY_HIGH).videoFrameWidth);

        // getTime must fall between two clock readings taken around the call.
        long before = System.currentTimeMillis();
        long time = lock.getTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }
}
