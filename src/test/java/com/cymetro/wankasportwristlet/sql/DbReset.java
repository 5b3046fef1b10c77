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

/** Each test starts as a new process would: no open deliverMS.db helper, no cached settings. */
public final class DbReset {
    private DbReset() {
    }

    public static void fresh() {
        DeliverDatabase.closeDatabase();
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
    }

    /** The system's part for screens that bind the (offline) XMPP service. */
    public static void serveXmpp() {
        Application app = RuntimeEnvironment.getApplication();
        XmppConnectionService xmpp = Robolectric.buildService(XmppConnectionService.class).create().get();
        Intent bind = new Intent(app, XmppConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, XmppConnectionService.class), xmpp.onBind(bind));
    }
}
