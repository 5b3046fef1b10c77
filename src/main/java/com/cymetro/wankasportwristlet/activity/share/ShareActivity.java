/*
 * Lets the user edit text and post an image file to Facebook, Twitter or Sina Weibo through
 * ShareSDK, with the target chosen by the "shareType" extra (1, 2 or 3). onCreate reads the image
 * path, text and suffix from the intent and picks per-platform title and status messages, then
 * initViews fills the editor and the preview. Tapping the confirm layout shows a waiting dialog
 * and starts the platform share with this activity as listener. The SDK callbacks dismiss the
 * dialog and report the outcome as a notification that lasts about one second. Only a completed
 * share sends a points packet and closes the screen, while cancel and error leave it open for
 * another try.
 */
package com.cymetro.wankasportwristlet.activity.share;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.PointsIQ;
import com.cymetro.wankasportwristlet.util.NotificationHelper2;

import java.util.HashMap;

public class ShareActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {
    /**
     * 编辑内容框
     */
    private EditText shareTextEdit;
    private ImageView shareImageView;
    private LinearLayout shareSureLayout;
    private Bitmap shareBitmap;
    private String shareText;
    private String imagePath;
    private String appendText;
    /**
     * Shown when a share starts and dismissed in each of the three SDK callbacks.
     */
    private WaitingDialog loadingDialog;

    /**
     * Status texts picked in onCreate by shareType; for any type other than 1 to 3 they stay null.
     */
    private String cancelMessage;
    private String successMessage;
    private String failureMessage;
    //分享类型，1:Facebook，2:Twitter，3:新浪微博
    private int shareType = 0;
    NotificationManager notificationManager;
    private boolean notificationPending = false;
    private Platform twitterPlatform;
    private Platform facebookPlatform;
    /**
     * Created while the activity is constructed, so it posts to the main thread; together with
     * cancelTask it runs the delayed removal of the notification.
     */
    private Handler handler = new Handler();
    CancelNotificationTask cancelTask = new CancelNotificationTask();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sina_weibo_share);
        // "path" is an image file path, "text" the starting text, and "uirString" a suffix that
        // only the Twitter and Weibo shares append to the text.
        imagePath = getIntent().getStringExtra("path");
        loadingDialog = new WaitingDialog(this, false, getString(R.string.shareing), null);
        shareText = getIntent().getStringExtra("text");
        appendText = getIntent().getStringExtra("uirString");

        shareType = getIntent().getIntExtra("shareType", 0);
        // Facebook starts with an empty editor, so the incoming text is dropped and the user must
        // type one.
        if (shareType == 1) {
            shareText = "";
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Must run after the reads above, because initViews puts shareText into the editor and
        // decodes imagePath.
        initViews();
        switch (shareType) {
            case 1:
                setTitle(getResources().getString(R.string.facebook));
                cancelMessage = getResources().getString(R.string.facebook_weibo_quxiao);
                successMessage = getResources().getString(R.string.facebook_weibo_sendsucceed);
                failureMessage = getResources().getString(R.string.facebook_weibo_sendfailue);
                break;
            case 2:
                setTitle(getResources().getString(R.string.twitter));
                cancelMessage = getResources().getString(R.string.twitter_weibo_quxiao);
                successMessage = getResources().getString(R.string.twitter_weibo_sendsucceed);
                failureMessage = getResources().getString(R.string.twitter_weibo_sendfailue);
                break;
            case 3:
                setTitle(getResources().getString(R.string.share_sina));
                cancelMessage = getResources().getString(R.string.sina_weibo_quxiao);
                successMessage = getResources().getString(R.string.sina_weibo_sendsucceed);
                failureMessage = getResources().getString(R.string.sina_weibo_sendfailue);
                break;
            default:
                break;
        }
    }

    private void initViews() {
        shareSureLayout = (LinearLayout) findViewById(R.id.sina_share_sure);
        shareTextEdit = (EditText) findViewById(R.id.et_share_text);
        shareImageView = (ImageView) this.findViewById(R.id.image_share_imageview);
        shareSureLayout.setOnClickListener(this);
        shareTextEdit.setText(shareText);
        // decodeFile returns null for a missing or undecodable file, and the preview then stays
        // empty; the share itself still uses imagePath.
        shareBitmap = BitmapFactory.decodeFile(imagePath);
        shareImageView.setImageBitmap(shareBitmap);

    }

    @Override
    public void onBackPressed() {
        // Leaving with Back counts as a cancel and shows the cancel notification before the
        // activity finishes.
        showNotification(cancelMessage, true);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sina_share_sure:
                shareText = shareTextEdit.getText().toString().trim();
                // 去除分享的内容的空格，此时若分享内容为空时，则提示用户必需填写分享的内容
                if (shareText.length() < 1) {
                    Toast.makeText(this, R.string.share_text_tishi, Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog goes up before share() and stays until onCancel, onComplete or
                    // onError dismisses it.
                    loadingDialog.show();
                    switch (shareType) {
                        case 1:
                            Platform.ShareParams facebookShareParams = new Platform.ShareParams();
                            facebookShareParams.setImagePath(imagePath);
                            // Facebook gets only the typed text, while Twitter and Weibo below add
                            // appendText; for example "Ran 5 km" plus " #run" gives "Ran 5 km
                            // #run".
                            facebookShareParams.setText(shareText);
                            facebookPlatform = ShareSDK.getPlatform(this, Facebook.NAME);
                            facebookPlatform.SSOSetting(false);
                            facebookPlatform.setPlatformActionListener(this);
                            facebookPlatform.share(facebookShareParams);
                            break;
                        case 2:
                            Twitter.ShareParams twitterShareParams = new Twitter.ShareParams();
                            twitterShareParams.setShareType(4);
                            twitterShareParams.setImagePath(imagePath);
                            twitterShareParams.setText(shareText + appendText);
                            twitterPlatform = ShareSDK.getPlatform(this, Twitter.NAME);
                            // A still-valid stored Twitter authorization is removed first, so this
                            // share does not reuse it.
                            if (twitterPlatform.isAuthValid()) {
                                twitterPlatform.removeAccount(true);

                            }
                            twitterPlatform.SSOSetting(false);
                            twitterPlatform.setPlatformActionListener(this);
                            twitterPlatform.share(twitterShareParams);
                            break;
                        case 3:
                            SinaWeibo.ShareParams weiboShareParams = new SinaWeibo.ShareParams();
                            weiboShareParams.setShareType(4);
                            weiboShareParams.setText(shareText + appendText);
                            weiboShareParams.setImageUrl(null);
                            weiboShareParams.setImagePath(imagePath);
                            Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
                            weibo.setPlatformActionListener(this); // 设置分享事件回调
                            // 执行分享
                            weibo.share(weiboShareParams);
                            break;
                        default:
                            break;
                    }

                }
                break;

        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Unlike onComplete, cancel and error do not finish the activity, so the edited text stays
        // for a retry.
        loadingDialog.dismiss();
        showNotification(cancelMessage, true);

    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> arg2) {
        loadingDialog.dismiss();
        showNotification(successMessage, true);
        try {
            // Types 2 and 3 send the "shareXL" points request and every other type sends
            // "shareWX". A failure while sending is only logged, and finish() runs in either case,
            // so the screen always closes after a success.
            if (shareType == 2 || shareType == 3) {
                Log.i("liu", " )分享成功类型为twitter,新浪");
                XmppManager.getInstance().sendPacket(new PointsIQ("shareXL"));
            } else {
                Log.i("liu", " )分享成功类型为facebook");
                XmppManager.getInstance().sendPacket(new PointsIQ("shareWX"));
            }
        } catch (Exception e) {
            Log.i("liu", e.toString());
        } finally {
            finish();
        }


    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        loadingDialog.dismiss();
        showNotification(failureMessage, true);
    }



    private void showNotification(String text, boolean buildInAfter1) {
        notificationManager = NotificationHelper2.showNotification(this, R.drawable.ce_linkicon, getString(R.string.app_name), text, text, null, 0, 0);
        // Removing the pending task first keeps at most one cancel scheduled, and a second
        // notification within a second restarts the timer. For example, calls at 0 ms and 600 ms
        // give a single cancel at 1600 ms.
        handler.removeCallbacks(cancelTask);
        handler.postDelayed(cancelTask, 1000);
    }


    class CancelNotificationTask implements Runnable{
        @Override
        public void run() {
            Log.i("liu"," notificationManager.cancel(0)11111;");
            // Cancels notification id 0 through the manager returned by the latest
            // showNotification call.
            notificationManager.cancel(0);
            notificationPending = false;

        }
    }
}
