package com.telvotia.android.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.github.kr328.clash.BaseActivity$$ExternalSyntheticLambda0;

import java.security.SecureRandom;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

/**
 * Keeps the portal "email/password" and per-key random tokens in lazily
 * opened shared preferences.
 */
public final class CredentialStore {
    public final Context context;
    public final Lazy prefs$delegate;

    public CredentialStore(Context context) {
        this.context = context;
        BaseActivity$$ExternalSyntheticLambda0 lambda = new BaseActivity$$ExternalSyntheticLambda0(4, this);
        // Preferences open once, on first getValue, even across threads.
        this.prefs$delegate = LazyKt.lazy(lambda);
    }

    public final SharedPreferences getPrefs() {
        return (SharedPreferences) this.prefs$delegate.getValue();
    }

    public final Pair<String, String> load() {
        try {
            String string = ((SharedPreferences) this.prefs$delegate.getValue()).getString("email", null);
            String string2 = ((SharedPreferences) this.prefs$delegate.getValue()).getString("password", null);
            // Both values must be non-empty, otherwise null, as on a read failure.
            return (string == null || string.length() == 0 || string2 == null || string2.length() == 0) ?
                null : new Pair<>(string, string2);
        } catch (Throwable th) {
            String message = th.getClass().getSimpleName();
            Log.w("TelvoTia.Cred", "load failed: " + message);
            return null;
        }
    }

    /** Returns the stored 64-char hex token for the key, creating a new random one if missing or malformed. */
    public final String getOrCreateToken(String str) {
        String string = ((SharedPreferences) this.prefs$delegate.getValue()).getString(str, null);
        // Only the length is checked; any stored 64-char value is returned unchanged.
        if (string != null && string.length() == 64) {
            return string;
        }
        byte[] bArr = new byte[32];

        new SecureRandom().nextBytes(bArr);
        StringBuilder sb = new StringBuilder(bArr.length * 2);
        for (byte b : bArr) {
            // (b & 0xFF) >>> 4 keeps the high nibble free of sign extension, so byte 0xA7 gives
            // "a7" and 32 bytes give 64 chars.
            sb.append("0123456789abcdef".charAt((b & 0xFF) >>> 4));
            sb.append("0123456789abcdef".charAt(b & 0x0F));
        }
        String token = sb.toString();
        SharedPreferences prefs = (SharedPreferences) this.prefs$delegate.getValue();
        // apply() writes asynchronously; the token returns before reaching disk.
        prefs.edit().putString(str, token).apply();
        return token;
    }
}
