/*
 * Base activity that binds XmppConnectionService for its whole lifetime and hands the service to
 * subclasses once binding completes. onCreate binds, the connection callback stores the service
 * and calls onServiceReady, and onDestroy unbinds.
 */
package com.cymetro.wankasportwristlet.common;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.XMPP.XmppConnectionService;

public class RegisterXmppServiceActivity extends BaseActivity {
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for the service's LocalBinder, so the service must run in this
            // process.
            xmppService = ((XmppConnectionService.LocalBinder) (service)).getService();
            onServiceReady();
        }
    };

    /**
     * Stays null until onServiceConnected runs, so subclasses should use it only from
     * onServiceReady onward.
     */
    protected XmppConnectionService xmppService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, XmppConnectionService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }

    protected void onServiceReady() {
    }
}
