/*
 * Shows a points notice built from the starting intent's extras and closes when OK is tapped.
 * initViews reads the added points, content text, icon and button label, using a default resource
 * for each one that is missing. It hides the points line when no points were passed. startActivity
 * fades into screens opened from here, and finish closes with no animation.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;

/**
 * 积分提醒 界面
 */
public class PointRemindActivity extends BaseActivity {

    private ImageView iconView;
    private TextView pointsText;
    private TextView contentText;
    private TextView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.points_remind_dialog_layout);

        initViews();
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void initViews() {


        Intent intent = getIntent();
        // getExtras is used without a null check, so callers must pass at least one extra.
        Bundle bundle = intent.getExtras();
        bundle.getInt("totalPoints", -1);
        final int addPoints = bundle.getInt("addPoint", -1);// 增加的积分
        int contextStrResId = bundle.getInt("contextStrResId", R.string.points_remind_context);
        int iconResId = bundle.getInt("iconResId", R.drawable.medal_bright);

        int okStrResId = bundle.getInt("okStrResId", R.string.points_remind_ok);

        iconView = (ImageView) findViewById(R.id.iv_icon_pointsRemind);
        pointsText = (TextView) findViewById(R.id.tv_points_pointsRemind);
        contentText = (TextView) findViewById(R.id.tv_content_pointsRemind);
        okButton = (TextView) findViewById(R.id.tv_ok_pointsRemind);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // -1 means no points were passed. With addPoint 5 the line reads "+ 5" followed by the
        // wanka_43 text.
        if (addPoints != -1) {
            pointsText.setText(String.format("+ %d" + getString(R.string.wanka_43), addPoints));
        } else {
            pointsText.setVisibility(View.GONE);
        }
        contentText.setText(contextStrResId);
        iconView.setImageResource(iconResId);
        okButton.setText(okStrResId);
    }
}
