// Stand-in for AndroidX Core (androidx.core.content), served only as an AAR, for running the SDK on the JVM.
package androidx.core.content;

import android.content.Context;

public final class PermissionChecker {
    private PermissionChecker() {
    }

    /** Answers from the context's own permission check. */
    public static int checkCallingOrSelfPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission);
    }
}
