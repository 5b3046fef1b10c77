/*
 * Entry screen that shows the app version, asks for a fixed set of runtime permissions, then
 * routes the user onward. onCreate drops a duplicate launcher instance, sets the splash delay and
 * requests the permissions. onRequestPermissionsResult turns denials into a dialog that either
 * asks again or opens the app settings. Once every permission is held, onResume runs or posts a
 * runnable that picks GuidePageActivity, DataPrivacyActivity or MainActivity. The privacy screen
 * answers through onActivityResult, and onPause removes any pending runnable, so routing happens
 * only while the screen is in front.
 */
package com.cymetro.wankasportwristlet.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.cymetro.common.util.PermissionUtils;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.ActivityStackManager;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.SportUtils;
import com.cymetro.wankasportwristlet.util.VersionUtils;

public class LaunchActivity extends Activity {

    public static final int READ_CONTACTS_PERMISSION_REQUEST_CODE = 3;

    /**
     * Static, so it lasts across instances in the same process: the first LaunchActivity waits
     * 1000 ms and later ones route at once.
     */
    private static boolean splashShown = false;

    private int splashDelay;

    private Handler handler;

    private VersionUtils versionUtils = new VersionUtils();

    private boolean fromQqHealth;

    final boolean enabled = true;

    @Override
    protected void onNewIntent(Intent intent) {
        LogHelper.life();
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.life();
        super.onCreate(savedInstanceState);

        // Taken from the launching intent's from extra. It keeps a non-root launch alive, lets
        // onResume skip straight to MainActivity, and decides whether extras are forwarded.
        fromQqHealth = "qqhealth".equals(getIntent().getStringExtra("from"));

        LogHelper.printIntent(getIntent());

        // When the task already has a root and this is a plain launcher start, finishing here
        // avoids stacking a second launch screen on top of it.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    Intent.ACTION_MAIN.equals(intentAction) && !fromQqHealth) {
                Log.w("rd72",
                        "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        if (splashShown) {
            splashDelay = 0;
        } else {
            // only the first launch in this process shows the splash for a while
            splashDelay = 1000;
            splashShown = true;
        }

        handler = new Handler();
        setContentView(R.layout.activity_launch);
        setTitle(getString(R.string.wanka_137));

        versionText = (TextView) findViewById(R.id.tv_version);

        // If the version lookup fails, only the label stays unfilled; the launch carries on.
        try {
            versionText.setText("v" + versionUtils.getVersionName(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The answer arrives in onRequestPermissionsResult. onResume does nothing until all of
        // these are held.
        if (PermissionUtils.lacksPermissions(this, requiredPermissions)) {
            PermissionUtils.requestPermissions(this, requiredPermissions, READ_CONTACTS_PERMISSION_REQUEST_CODE);
        }
    }

    private String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
    };

    /**
     * Callers pass fromQqHealth as fromIntent, so extras are copied only when the intent carried
     * the from extra, which means getExtras has something to copy.
     */
    private void startMainActivity(boolean fromIntent) {
        final Intent intent = new Intent(this, MainActivity.class);
        if (fromIntent) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 104 is the request code, and 101, 102 and 103 are the result codes, that onResume hands
        // to DataPrivacyActivity.start. Result 101 goes on to MainActivity and stores the current
        // version code, so the privacy screen is skipped until that code changes. Results 102 and
        // 103 exit the app.
        switch (requestCode) {
            case 104:
                switch (resultCode) {
                    case 101:
                        startMainActivity(fromQqHealth);
                        AppSettings.getInstance().setVersionCode(this, SportUtils.getVersionCode(this));
                        finish();
                        break;
                    case 102:
                    case 103:
                        ActivityStackManager.getInstance().exitApp();
                        break;
                }
                break;
        }
    }

    private boolean permissionsPending;
    private boolean showPermissionSettings;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Starts out as settled. Any permission still missing clears permissionsPending, and one
        // that may no longer be asked for also sets showPermissionSettings and stops the scan.
        permissionsPending = true;
        showPermissionSettings = false;

        if (READ_CONTACTS_PERMISSION_REQUEST_CODE == requestCode) {
            for (String permission : permissions) {

                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // denied with "don't ask again": only the settings screen can grant it now
                    if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        permissionsPending = false;
                        showPermissionSettings = true;
                        break;
                    }
                    permissionsPending = false;
                }
            }
        }

        // Example: CAMERA denied while a rationale is still allowed gives the ask-again dialog,
        // but READ_SMS denied for good gives the settings dialog. With everything granted no
        // dialog appears, and the next onResume continues the routing.
        if (!permissionsPending) {
            if (showPermissionSettings) {
                showPermissionDialog(true);
            } else {
                showPermissionDialog(false);
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        LogHelper.life();
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogHelper.life();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LogHelper.life();
        super.onResume();

        // Nothing routes while any required permission is missing.
        if (PermissionUtils.lacksPermissions(this, requiredPermissions)) {
            return;
        }

        final boolean launchShown = AppSettings.getInstance().isLauchShow();

        // A from-extra launch with isLauchShow false goes straight to MainActivity, skipping the
        // splash delay and the version check.
        if (fromQqHealth && !launchShown) {
            startMainActivity(fromQqHealth);
            finish();
            return;
        }

        Runnable finishRunnable = new Runnable() {

            @Override
            public void run() {
                // If isLauchShow is true, the guide pages come next. Otherwise a version code that
                // differs from the stored one opens DataPrivacyActivity, whose answer returns to
                // onActivityResult, and a matching one goes to MainActivity.
                if (launchShown) {
                    Intent intent = new Intent(LaunchActivity.this, GuidePageActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (AppSettings.getInstance().getVersionCode(LaunchActivity.this) != SportUtils.getVersionCode(LaunchActivity.this)) {
                        DataPrivacyActivity.start(LaunchActivity.this, 104, 101, 102, 103);
                    } else {
                        startMainActivity(fromQqHealth);
                        finish();
                    }
                }
            }
        };

        // splashDelay is 0 after the first launch in the process, so routing then runs directly
        // inside onResume.
        if (splashDelay == 0) {
            finishRunnable.run();
        } else {
            handler.postDelayed(finishRunnable, splashDelay);
        }
    }


    @Override
    protected void onPause() {
        LogHelper.life();
        super.onPause();
        // onResume posts the routing again, so a pending one is dropped here
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onStop() {
        LogHelper.life();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogHelper.life();
        super.onDestroy();
    }

    @Override
    public void finish() {
        LogHelper.life();
        super.finish();
    }

    TextView versionText;

    /**
     * 打开设置界面的提示对话框
     */
    private void showPermissionDialog(final boolean requestSettingPermission) {
        // With requestSettingPermission true, the positive button opens this app's system details
        // page in a fresh task and closes this screen; otherwise it requests the permissions
        // again. The negative button just finishes.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(R.string.permission_message)
                .setPositiveButton(R.string.queding, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (requestSettingPermission) {
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                            finish();
                        } else {
                            dialog.dismiss();
                            PermissionUtils.requestPermissions(LaunchActivity.this, requiredPermissions, READ_CONTACTS_PERMISSION_REQUEST_CODE);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        // Back and outside taps are blocked, so the user must pick one of the two buttons.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

    }

}
