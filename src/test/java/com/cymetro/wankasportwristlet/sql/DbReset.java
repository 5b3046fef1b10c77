package com.cymetro.wankasportwristlet.sql;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.cymetro.wankasportwristlet.XMPP.XmppConnectionService;
import com.cymetro.wankasportwristlet.util.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric builds a new App for every test but keeps the app's static singletons: this drops the
 * open deliverMS.db helper and the cached settings, so each test starts on its own empty database
 * and preferences, as a newly started process would.
 */
public final class DbReset {
    private DbReset() {
    }

    public static void fresh() {
        DeliverDatabase.closeDatabase();
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
    }

    /**
     * The system's part for the screens that bind the XMPP service (RegisterXmppServiceActivity):
     * it creates the service, which stays offline, and hands its binder to every bind.
     */
    public static void serveXmpp() {
        Application app = RuntimeEnvironment.getApplication();
        XmppConnectionService xmpp = Robolectric.buildService(XmppConnectionService.class).create().get();
        Intent bind = new Intent(app, XmppConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, XmppConnectionService.class), xmpp.onBind(bind));
    }
}
