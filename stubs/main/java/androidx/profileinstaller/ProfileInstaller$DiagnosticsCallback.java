/* Stand-in (stubs/) for the library type of this name, in the shape that androidx.collection.internal.Lock calls. */
package androidx.profileinstaller;

import java.io.Serializable;

public interface ProfileInstaller$DiagnosticsCallback {
    void onDiagnosticReceived();

    void onResultReceived(int code, Serializable data);
}
