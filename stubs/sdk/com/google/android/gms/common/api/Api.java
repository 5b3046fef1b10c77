// Stand-in for Google Play services' com.google.android.gms.common.api.Api (Maven Central serves
// no Play services): one API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
