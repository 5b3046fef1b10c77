/*
 * Subclasses the support-library fragment tab host so a layout preview can show tabs. In edit mode
 * it is set up against the fl_real_content container with no fragment manager, and two tabs with
 * blank content are added; at run time it behaves like its parent.
 */
package com.cymetro.wankasportwristlet.activity.gps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import com.cymetro.wankasportwristlet.R;

public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {
    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode()) {
            setup(context, null, R.id.fl_real_content);
            addTab(newTabSpec("new").setIndicator("tab").setContent(placeholderContent()));
            addTab(newTabSpec("new").setIndicator("tab").setContent(placeholderContent()));
        }
    }

    /**
     * Returns a factory that gives a new empty View for any tag, so the preview tabs need no
     * fragment classes.
     */
    private TabHost.TabContentFactory placeholderContent() {
        return new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(getContext());
            }
        };
    }

    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);
    }

}
