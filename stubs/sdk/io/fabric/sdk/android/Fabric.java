// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves. Called members
// only: Fabric.with starts each kit of the built instance (see Crashlytics).
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private final Context context;
    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Context context, Kit[] kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /**
     * Starts every kit at once, on each call, in this stub, unlike Fabric, which sets itself up
     * only once per process.
     */
    public static Fabric with(Fabric fabric) {
        for (Kit kit : fabric.kits) {
            kit.onInstall(fabric.context, fabric.debuggable);
        }
        return fabric;
    }

    public static class Builder {
        private final Context context;
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, debuggable);
        }
    }
}
