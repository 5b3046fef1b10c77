/*
 * Shows the about screen: sets the title and puts the app version, prefixed with "v", into the
 * version view.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.VersionUtils;

public class AboutWankaActivity extends BaseActivity {
    private VersionUtils versionUtils = new VersionUtils();

    TextView versionView;
    TextView infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_wanka);

        setTitle(getString(R.string.wanka_137));

        versionView = (TextView)this.findViewById(R.id.tv_version);
        infoView = (TextView)this.findViewById(R.id.about_wanka_info);

        // A failing version lookup is only printed, and the version view keeps its layout text.
        try {
            versionView.setText("v" + versionUtils.getVersionName(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
