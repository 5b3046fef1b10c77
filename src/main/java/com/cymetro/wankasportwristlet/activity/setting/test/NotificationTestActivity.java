/*
 * Sets the notification test layout as the screen's content. The activity adds no fields,
 * listeners or receivers of its own.
 */
package com.cymetro.wankasportwristlet.activity.setting.test;

import android.app.Activity;
import android.os.Bundle;

import com.cymetro.wankasportwristlet.R;

public class NotificationTestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notfication_test);
    }
}
