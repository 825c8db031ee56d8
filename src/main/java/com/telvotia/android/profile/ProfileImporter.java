/*
 * Holds an application context and a credential store, both set once in the constructor and
 * exposed as public final fields.
 */
package com.telvotia.android.profile;

import android.app.Application;

import com.telvotia.android.store.CredentialStore;

public final class ProfileImporter {
    public final Application context;
    public final CredentialStore credentialStore;

    public ProfileImporter(Application context, CredentialStore credentialStore) {
        this.context = context;
        this.credentialStore = credentialStore;
    }
}
