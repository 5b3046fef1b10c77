package com.cymetro.wankasportwristlet;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The platform's own TabHost and TabSpec, as on a phone, in place of Robolectric's shadows of them: those keep the
 * tabs in a list of their own and add each tab's indicator view to the host itself, not to its TabWidget, so the tab
 * labels lay piled up over the content and the tab row stayed empty. With no implementation of their own, these
 * let the framework's code run.
 */
@Implements(TabHost.class)
public class TabHosts extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
