// Stand-in for ML Kit's com.google.mlkit.common.MlKit: nothing needs setting up.
package com.google.mlkit.common;

import android.content.Context;

public final class MlKit {
    private MlKit() {}

    public static void initialize(Context context) {}
}
