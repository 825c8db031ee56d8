package com.github.kr328.clash;

import android.content.Context;

import com.telvotia.android.store.CredentialStore;

import kotlin.jvm.functions.Function0;

/** A Function0 over one captured object; the id picks what it does. */
public final class BaseActivity$$ExternalSyntheticLambda0 implements Function0 {
    public final int $r8$classId;
    public final Object f$0;

    public BaseActivity$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.$r8$classId) {
            case 4:
                // The credential store's private shared preferences.
                return ((CredentialStore) this.f$0).context.getSharedPreferences("telvotia_credentials", Context.MODE_PRIVATE);
            default:
                throw new IllegalArgumentException("unknown id " + this.$r8$classId);
        }
    }
}
