package com.telvotia.android.ui;

import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

/** A Function1; the id picks what it does. */
public final class JsBridge$$ExternalSyntheticLambda1 implements Function1 {
    public final int $r8$classId;

    public JsBridge$$ExternalSyntheticLambda1(int i) {
        this.$r8$classId = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.$r8$classId) {
            case 9:
                // A match to its first group.
                return ((MatchResult) obj).getGroupValues().get(1);
            default:
                throw new IllegalArgumentException("unknown id " + this.$r8$classId);
        }
    }
}
