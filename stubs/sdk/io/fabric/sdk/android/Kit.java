// Stand-in for Fabric (io.fabric.sdk.android.Kit), which no registry serves: a kit that Fabric
// starts. Called members only.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Starts the kit; called by Fabric.with. */
    protected abstract void onInstall(Context context, boolean debuggable);
}
