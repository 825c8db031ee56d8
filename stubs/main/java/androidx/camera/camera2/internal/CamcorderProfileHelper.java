/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package androidx.camera.camera2.internal;

import android.media.CamcorderProfile;

public interface CamcorderProfileHelper {
    boolean hasProfile(int cameraId, int quality);

    CamcorderProfile get(int cameraId, int quality);
}
