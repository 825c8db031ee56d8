/*
 * Reads a saved email and password pair and hands out per-key hex tokens, both kept in one private
 * preferences file that opens on first use. getOrCreateToken reuses a stored value or saves and
 * returns a fresh one.
 */
package com.telvotia.android.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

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
    private final Lazy<SharedPreferences> prefs;

    public CredentialStore(Context context) {
        this.context = context;
        // The file is not opened here; the first getPrefs call opens it, and later calls reuse it.
        this.prefs = LazyKt.lazy(() -> context.getSharedPreferences("telvotia_credentials", Context.MODE_PRIVATE));
    }

    public final SharedPreferences getPrefs() {
        return this.prefs.getValue();
    }

    public final Pair<String, String> load() {
        try {
            String email = getPrefs().getString("email", null);
            String password = getPrefs().getString("password", null);
            // A missing or empty email or password yields null, the same result as a failed read.
            return (email == null || email.length() == 0 || password == null || password.length() == 0) ?
                null : new Pair<>(email, password);
        } catch (Throwable th) {
            Log.w("TelvoTia.Cred", "load failed: " + th.getClass().getSimpleName());
            return null;
        }
    }

    /** Returns the stored 64-char hex token for the key, creating a new random one if missing or malformed. */
    public final String getOrCreateToken(String key) {
        String stored = getPrefs().getString(key, null);
        // Any 64-character string is reused as is; its characters are not checked.
        if (stored != null && stored.length() == 64) {
            return stored;
        }
        byte[] bytes = new byte[32];

        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, so byte 0xA7 becomes "a7"; 32 bytes give 64 characters.
            sb.append("0123456789abcdef".charAt((b & 0xFF) >>> 4));
            sb.append("0123456789abcdef".charAt(b & 0x0F));
        }
        String token = sb.toString();
        // apply saves in the background, so the token is returned without waiting for the write.
        getPrefs().edit().putString(key, token).apply();
        return token;
    }
}
