// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (Maven
// Central serves no Play services): connecting reports onConnected on the main thread when the
// system has a location service, onConnectionFailed otherwise; disconnecting drops the location
// updates requested through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener failedListener;
    private final List<Api> apis;
    private final List<Runnable> onDisconnect = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener,
                    List<Api> apis) {
        this.context = context;
        this.connectionCallbacks = callbacks;
        this.failedListener = failedListener;
        this.apis = apis;
    }

    /** The context the client was built with. */
    public Context getContext() {
        return context;
    }

    /** Runs when the client disconnects (the stand-in location API removes its updates so). */
    public void addDisconnectAction(Runnable action) {
        onDisconnect.add(action);
    }

    public void connect() {
        if (connected) {
            return;
        }
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (status == ConnectionResult.SUCCESS) {
                    connected = true;
                    connectionCallbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(status));
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        for (Runnable action : onDisconnect) {
            action.run();
        }
        onDisconnect.clear();
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This stub never calls onConnectionSuspended, unlike Play services, which calls it when
         * the connection to the service is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListener, apis);
        }
    }
}
