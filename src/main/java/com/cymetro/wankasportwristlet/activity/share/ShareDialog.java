/*
 * Bottom-anchored dialog that offers Facebook and Twitter sharing by handing text and an image
 * file to the installed app through an ACTION_SEND intent. A button click stores the channel (1 or
 * 2) and then calls the registered OnShareClickListener, so a later shareContent call sends to the
 * last chosen channel, which is Facebook by default. share() builds the intent with a FileProvider
 * content URI and starts the app. A successful start is treated as a completed share: onComplete
 * shows a notification that is removed after a second and sends a points packet. The ShareSDK
 * callbacks use the same notification path.
 */
package com.cymetro.wankasportwristlet.activity.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.PointsIQ;
import com.cymetro.wankasportwristlet.util.NotificationHelper2;
import com.cymetro.wankasportwristlet.util.NetworkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ShareDialog extends Dialog implements View.OnClickListener, PlatformActionListener {

    private Activity activity;

    /**
     * Called after shareChannel is set on a click; when no listener is set, the click is ignored
     * and the channel stays unchanged.
     */
    OnShareClickListener shareListener;
    /**
     * 1:Facebook分享 2:Twitter分享
     */
    private int shareChannel = 1;


    NotificationManager notificationManager;
    private boolean notificationPending = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_wechar:
                if (shareListener != null) {
                    shareChannel = 1;
                    shareListener.onShare();
                }
                break;
            case R.id.share_sina:
                if (shareListener != null) {
                    shareChannel = 2;
                    shareListener.onShare();
                }
                break;
            case R.id.share_cancel:
                cancel();
            default:
                break;
        }
    }

    public ShareDialog(Activity activity) {
        super(activity, R.style.dialog_with_alpha);
        this.activity = activity;
        setContentView(R.layout.dialog_share);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);

        // Used to cancel notification id 0; showNotification later replaces it with the manager
        // returned by the helper.
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        getWindow().setWindowAnimations(R.style.dialog_window_animation);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // These views keep their share_wechar and share_sina ids but are shown as Facebook and
        // Twitter with matching icons and labels.
        TextView wechatShare = (TextView) findViewById(R.id.share_wechar);
        TextView sinaShare = (TextView) findViewById(R.id.share_sina);
        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_layout);
        findViewById(R.id.share_cancel).setOnClickListener(this);
        wechatShare.setOnClickListener(this);
        sinaShare.setOnClickListener(this);
        wechatShare.setCompoundDrawablesWithIntrinsicBounds(null, App.getInstance().getResources().getDrawable(R.drawable.logo_facebook), null, null);
        sinaShare.setCompoundDrawablesWithIntrinsicBounds(null, App.getInstance().getResources().getDrawable(R.drawable.logo_twitter), null, null);
        wechatShare.setText(R.string.facebook);
        sinaShare.setText(R.string.twitter);
        logShareApps();
    }

    /**
     * Diagnostic only: it lists every activity that accepts an image/jpeg ACTION_SEND and logs its
     * package and class names, and the result does not affect sharing.
     */
    private void logShareApps() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resolveInfo = activity.getPackageManager().queryIntentActivities(share, 0);
        Log.e("share", "--------------可以分享的应用包名：-----------------");
        for (ResolveInfo resolveInfos : resolveInfo) {
            Log.e("share", "    ---    " + resolveInfos.activityInfo.packageName
                    + "    ---    " + resolveInfos.activityInfo.name + "    ---    "
            );
        }
        Log.e("share", "--------------结束-----------------");
    }

    public void shareContent(String text, String urString, String imagePath) {

        Log.d("share","text=" + text);
        Log.d("share","urString=" + urString);
        // the link to the uploaded picture goes with the text
        text = urString.isEmpty() ? text : text + " " + urString;
        // A channel other than 1 or 2 sends nothing.
        if (shareChannel == 1) {
            shareToFacebook(activity, text, imagePath, urString);
        } else if (shareChannel == 2) {
            shareToTwitter(activity, text, imagePath, urString);
        }
    }

    public void setShareListener(OnShareClickListener shareListener) {
        this.shareListener = shareListener;
    }

    public interface OnShareClickListener {
        void onShare();
    }


    public void shareToFacebook(Context context, String text, String imageUrl, String packageName) {
        if (share(context, ShareTarget.FACEBOOK, text, imageUrl)) {
            // Success is reported as soon as the Facebook app is started, not when the post is
            // published; a missing app gives a toast and no callback.
            onComplete(null, 0, null);
        }
    }

    public void shareToTwitter(Context context, String text, String imageUrl, String packageName) {
        if (share(context, ShareTarget.TWITTER, text, imageUrl)) {
            onComplete(null, 0, null);
        }
    }


    @Override
    public void onCancel(Platform platform, int i) {
        Log.d("liu","1111") ;
        showNotification(App.getInstance().getStringSafe(R.string.weixin_send_cancel), true);
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        Log.d("liu","22222") ;
        showNotification(App.getInstance().getStringSafe(R.string.weixin_send_success), true);
        // Every completion sends "shareWX", whichever channel was used.
        XmppManager.getInstance().sendPacket(new PointsIQ("shareWX"));
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        Log.d("liu","3333") ;
        showNotification(App.getInstance().getStringSafe(R.string.weixin_send_failure), true);
    }


    private void showNotification(String text, boolean buildInAfter1) {
        // A notification left up by an earlier call with buildInAfter1 false is cleared one second
        // from now.
        if (notificationPending) {
            App.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(0);
                    notificationPending = false;
                }
            }, 1000);
        }
        notificationManager = NotificationHelper2.showNotification(App.getInstance(), R.drawable.ce_linkicon, App.getInstance().getString(R.string.app_name), text, text, null, 0, 0);
        // With true, the new notification is cancelled after one second; with false it stays until
        // the next call schedules its removal. Each call in this class passes true.
        if (buildInAfter1) {
            App.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(0);
                    notificationPending = false;
                }
            }, 1000);
        } else {
            notificationPending = true;
        }
    }


    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only a read-write mount counts, so MEDIA_MOUNTED_READ_ONLY and every other state give
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * @return true when the target app was started
     */
    private static boolean share(Context context, ShareTarget shareTarget, String text, String imageUri) {

        Intent intent = new Intent(Intent.ACTION_SEND);


        intent.setType("text/plain");
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // The FileProvider authority is the app's package name, and the file must lie under a path
        // configured for that provider or getUriForFile throws. This happens before the install
        // check below.
        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName(), new File(imageUri));
        intent.putExtra(Intent.EXTRA_STREAM,contentUri);
        // Lets the receiving app read the content URI without holding a storage permission of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Each target pins the intent to one package, so no chooser appears. If that app is not
        // installed, a toast is shown and false is returned without starting anything.
        switch (shareTarget) {
            case TWITTER:
                if (NetworkUtils.isPackageInstalled("com.twitter.android")) {
                    intent.setPackage("com.twitter.android");
                } else {
                    Toast.makeText(context,context.getResources().getString(R.string.not_installed_twitter),Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case FACEBOOK:
                if (NetworkUtils.isPackageInstalled("com.facebook.katana")) {
                    intent.setPackage("com.facebook.katana");
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.not_installed_facebook), Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case VK:
                if (NetworkUtils.isPackageInstalled("com.vkontakte.android")) {
                    intent.setPackage("com.vkontakte.android");
                } else {
                    Toast.makeText(context,context.getResources().getString(R.string.not_installed_vk),Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
        }
        // startActivity throws ActivityNotFoundException if the pinned package has no activity
        // that matches the intent.
        context.startActivity(intent);
        return true;
    }


    /**
     * Selects the package that share() pins the intent to.
     */
    private enum ShareTarget {
        TWITTER,
        FACEBOOK,
        VK;
    }


}
