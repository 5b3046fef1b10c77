// Stand-in for ShareSDK (cn.sharesdk.framework.Platform), which no registry serves. Called members
// only. Sharing hands the text and image to the platform's own app with an ACTION_SEND intent (the
// image through the app's FileProvider, whose authority is the package name), and reports to the
// listener: onError when the platform's app is missing or the image cannot be shared, onComplete
// once the app has been started. The stand-in keeps no account of its own: the platform's app
// holds the user's login, so isAuthValid is false and removeAccount has nothing to drop.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_SHARE = 9;

    /** What is shared: text, image path or URL, share type. */
    public static class ShareParams {
        private String text;
        private String imagePath;
        private String imageUrl;
        private int shareType;

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }

    private final Context context;
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    protected Platform(Context context) {
        this.context = context;
    }

    /** The package of the platform's own app. */
    protected abstract String getAppPackage();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** @param disabled true to avoid the platform app's single sign-on */
    public void SSOSetting(boolean disabled) {
        this.ssoDisabled = disabled;
    }

    public boolean isAuthValid() {
        return false;
    }

    public void removeAccount(boolean removeCookie) {
        // no account is kept here (see the top of the file)
    }

    public void share(ShareParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String text = params.getText() == null ? "" : params.getText();
        if (params.getImageUrl() != null && params.getImagePath() == null) {
            text = text + " " + params.getImageUrl();
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        try {
            if (params.getImagePath() != null) {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), new File(params.getImagePath()));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setPackage(getAppPackage());
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                throw new ActivityNotFoundException(getAppPackage() + " is not installed");
            }
            context.startActivity(intent);
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, e);
            }
            return;
        }
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }
}
