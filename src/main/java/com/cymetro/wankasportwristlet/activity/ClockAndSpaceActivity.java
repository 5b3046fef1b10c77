/*
 * Hosts two fragments, a clock list and a space reminder, in one container and switches between
 * them with two tabs, showing one and hiding the other. A broadcast receiver turns bluetooth
 * setting and connection broadcasts into handler messages. The handler forwards sync results to
 * the fragments and refreshes the cached connected flag. updateConnectionView uses that flag to
 * cover the content with overlays while the device is disconnected. Both fragments must exist
 * before the tabs, the receiver or the connection view are touched, so onCreate creates them
 * first; back presses, the add button and activity results are then routed to the fragments.
 */
package com.cymetro.wankasportwristlet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.httphessian.Http_FileUtils;
import com.cymetro.wankasportwristlet.model.ClockEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒列表 界面
 * 
 */
public class ClockAndSpaceActivity extends BaseFragmentActivity implements
                View.OnClickListener, MessageListener {
    private TextView clockTab, spaceTab;
    private LinearLayout addTopLayout;
    private LinearLayout contentLayout, disconnectLayout;

    /**
     * True while the clock tab is shown; onRightImageBtnClick opens the add-clock screen only when
     * this is set.
     */
    private boolean clockSelected = true;

    private ActionBroadcastReceiver bluetoothReceiver;
    private List<ClockEntity> items;
    private Http_FileUtils fileUtils;

    /**
     * 蓝牙设备的连接状态.
     */
    private boolean connected = true;
    /**
     * Both fragment fields are set in onCreate before anything else uses them; the tab switches,
     * back handling and updateConnectionView dereference them without a null check.
     */
    private ClockListFragment clockFragment;
    private UserSpaceRemindFragment spaceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_and_space_time);

        // The starting value of connected is read from proxy 1 once here; after that it changes
        // only when a connection broadcast reaches the handler.
        connected = BleConnectionManager.getProxy(1)
                        .isConnected();

        fileUtils = new Http_FileUtils(this);
        items = new ArrayList<ClockEntity>();

        initViews();
        showRightImageButton();

        // Fragments are looked up by tag first, so when the activity is recreated and the fragment
        // manager restores them, the restored instances are reused instead of a second pair being
        // added to fl_real_content.
        spaceFragment = (UserSpaceRemindFragment) getSupportFragmentManager().findFragmentByTag("space");
        clockFragment = (ClockListFragment) getSupportFragmentManager().findFragmentByTag("clock");
        // If either tag is missing, both fragments are created and added under those tags in one
        // transaction.
        if (null == spaceFragment || null == clockFragment) {
            spaceFragment = new UserSpaceRemindFragment();
            clockFragment = new ClockListFragment();

            getSupportFragmentManager().beginTransaction()
                            .add(R.id.fl_real_content, spaceFragment, "space")
                            .add(R.id.fl_real_content, clockFragment, "clock")
                            .commit();
        }

        // Selects the clock tab as the starting state; it must run after the fragments exist
        // because it shows and hides them.
        onLeftBtnClick();
        // Registered after the fragments are set because the handler the receiver posts to calls
        // into them.
        initReceiver();

        // Applies the starting connected value to the overlays and to the clock fragment's top
        // line.
        updateConnectionView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the base class flags needShowLoading and showTimeoutToast on every start, not
        // only on first creation.
        needShowLoading = false;
        showTimeoutToast = false;
    }

    /**
     * 初始化广播接收器
     */
    private void initReceiver() {
        // The receiver posts to messageHandler; the filter below decides which three actions reach
        // it.
        bluetoothReceiver = new ActionBroadcastReceiver(messageHandler);
        IntentFilter filter = new IntentFilter();
        // 同步返回
        filter.addAction("ACTION_SETTING_SUCCESS");
        // 连接成功和失败
        filter.addAction("ACTION_INTENT_BLUECONNSUCCESS");
        filter.addAction("ACTION_INTENT_BLUECONNFAILES");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(bluetoothReceiver, filter);

    }

    @Override
    protected Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages are told apart by comparing what with the hashCode of each action
                // string, so only the three actions registered in initReceiver are acted on and
                // any other value falls through all branches.
                if (msg.what == "ACTION_SETTING_SUCCESS"
                                .hashCode()) {
                    // arg1 picks which fragment gets the success: 105 goes to the clock fragment's
                    // sync result, 108 to the space fragment's dialog result, and any other value
                    // is ignored.
                    switch (msg.arg1) {
                    case 105:
                        clockFragment.onSyncResult(true);
                        break;
                    case 108:
                        spaceFragment.handleDialogResult(true);
                        break;
                    default:
                        // Do nothing
                        break;
                    }
                } else if (msg.what == "ACTION_INTENT_BLUECONNSUCCESS"
                                .hashCode()) {
                    // On both success and failure the flag is re-read from proxy 1 rather than set
                    // from the action, so it reflects the manager's state when the message is
                    // handled.
                    ClockAndSpaceActivity.this.connected = BleConnectionManager
                                    .getProxy(1).isConnected();
                    Toast.makeText(ClockAndSpaceActivity.this,
                                    getString(R.string.wanka_125),
                                    Toast.LENGTH_SHORT).show();
                    updateConnectionView();
                } else if (msg.what == "ACTION_INTENT_BLUECONNFAILES"
                                .hashCode()) {
                    ClockAndSpaceActivity.this.connected = BleConnectionManager
                                    .getProxy(1).isConnected();
                    Toast.makeText(ClockAndSpaceActivity.this,
                                    getString(R.string.wanka_126),
                                    Toast.LENGTH_SHORT).show();
                    // On failure, the clock fragment's loading indicator and the space fragment's
                    // dialog are closed, each guarded against a fragment that is not yet set.
                    if (null != clockFragment) {
                        clockFragment.dismissLoading();
                    }
                    if (null != spaceFragment) {
                        spaceFragment.dismissDialog();
                    }
                    updateConnectionView();
                }
            }

        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothReceiver);
    }

    /**
     * Shows the clock fragment, hides the space fragment, swaps tab backgrounds and text colours
     * and shows the add button; showSpaceTab does the reverse and hides the button, so
     * clockSelected and the button stay in step.
     */
    public void onLeftBtnClick() {
        clockSelected = true;
        clockTab.setBackgroundResource(R.drawable.nav_left_onclick);
        spaceTab.setBackgroundResource(R.drawable.nav_right_normal);
        getSupportFragmentManager().beginTransaction().show(clockFragment).hide(spaceFragment).commit();
        clockTab.setTextColor(getResources().getColor(R.color.red));
        spaceTab.setTextColor(getResources().getColor(R.color.white));
        showRightImageButton();
    }

    public void showSpaceTab() {
        clockSelected = false;
        clockTab.setBackgroundResource(R.drawable.nav_lefr_normal);
        spaceTab.setBackgroundResource(R.drawable.nav_right_onclick);
        spaceTab.setTextColor(getResources().getColor(R.color.red));
        clockTab.setTextColor(getResources().getColor(R.color.white));
        getSupportFragmentManager().beginTransaction().hide(clockFragment).show(spaceFragment).commit();
        dismissRightImageButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        setTitleText(getResources().getString(R.string.tixing));
        clockTab = (TextView) findViewById(R.id.textViewClock);
        spaceTab = (TextView) findViewById(R.id.textViewSpace);

        // real content
        contentLayout = (LinearLayout) findViewById(R.id.real_content_layout);
        addTopLayout = (LinearLayout) findViewById(R.id.add_top_Llayout);

        clockTab.setOnClickListener(this);
        spaceTab.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        addTopLayout.setOnClickListener(this);

        disconnectLayout = (LinearLayout) findViewById(R.id.disconnect);
    }

    /**
     * When connected, the three overlay layouts are hidden and the add button uses its normal
     * image. When disconnected, the content and add overlays are shown and brought in front of the
     * fragments, the disconnect notice is shown and the button gets the add_drck image. initViews
     * registers the overlays as click targets but onClick has no case for their ids, so taps on
     * them are consumed and do nothing.
     */
    public void updateConnectionView() {

        if (connected) {
            // 内容区，顶部灰色覆盖层，添加按钮覆盖层，断开连接提示
            contentLayout.setVisibility(View.GONE);
            disconnectLayout.setVisibility(View.GONE);
            addTopLayout.setVisibility(View.GONE);
            // 添加按钮（+）正常实现。
            setRightImageBtnBg(R.drawable.add);
        } else {
            // 内容区，顶部灰色覆盖层，添加按钮覆盖层，断开连接提示
            contentLayout.setVisibility(View.VISIBLE);
            contentLayout.bringToFront();

            addTopLayout.setVisibility(View.VISIBLE);
            addTopLayout.bringToFront();

            disconnectLayout.setVisibility(View.VISIBLE);
            setRightImageBtnBg(R.drawable.add_drck);
        }
        // clockFragment must already be set here; onCreate ensures this by creating the fragments
        // before the first call.
        clockFragment.setTopLineVisible(connected);
    }

    @Override
    protected void onRightImageBtnClick() {
        super.onRightImageBtnClick();
        // Only the clock tab acts on the add button; the fragment found by tag is preferred, and
        // the field is used when the lookup returns null.
        if (clockSelected) {
            ClockListFragment f = (ClockListFragment) getSupportFragmentManager()
                            .findFragmentByTag("clock");
            if(null != f){
                f.openAddClock();
            }else{
            clockFragment.openAddClock();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A confirmation is asked only while proxy 1 reports a connection and either fragment
        // shows its unsaved layout; the message is wanka_127 in every branch. The positive button
        // finishes the activity and the negative one leaves it open.
        if (BleConnectionManager.getProxy(1)
                        .isConnected()
                        && (clockFragment.isSaveLayoutVisible() || spaceFragment
                                        .isSpaceVisible())) {
            String tmpStr = "";
            if (clockFragment.isSaveLayoutVisible()
                            && spaceFragment.isSpaceVisible()) {
                tmpStr = getString(R.string.wanka_127);
            } else if (clockFragment.isSaveLayoutVisible()) {
                tmpStr = getString(R.string.wanka_127);
            } else if (spaceFragment.isSpaceVisible()) {
                tmpStr = getString(R.string.wanka_127);
            } else {
                tmpStr = getString(R.string.wanka_127);
            }

            new AlertDialog.Builder(ClockAndSpaceActivity.this)
                            .setMessage(tmpStr)
                            .setPositiveButton(R.string.wanka_16,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {

                                                    ClockAndSpaceActivity.this
                                                                    .finish();
                                                }
                                            })
                            .setNegativeButton(R.string.wanka_70,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                    // Do nothing
                                                }
                                            }).create().show();
        } else {
            // Otherwise the normal back handling runs first, then the clock fragment is told its
            // sync ended without success.
            super.onBackPressed();
            clockFragment.onSyncResult(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the clock fragment whatever the request code; the space
        // fragment receives none.
        clockFragment.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the cached flag from onCreate or the last connection broadcast, not a fresh query of
     * the manager.
     */
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void onClick(View v) {
        // Only the two tab ids switch tabs; clicks from the overlay layouts also arrive here and
        // match no case.
        switch (v.getId()) {
        case R.id.textViewClock:// 闹钟的切换

            onLeftBtnClick();

            break;
        case R.id.textViewSpace:// 久坐提醒的切换
            showSpaceTab();
            break;
        }
    }

    @Override
    public void onMessage(Message msg) {

    }

}
