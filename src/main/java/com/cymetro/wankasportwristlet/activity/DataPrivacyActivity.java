/*
 * Shows a privacy consent screen and reports the user's choice to the caller through result codes
 * passed in by the start methods. The agree button acts only once the checkbox is ticked. The
 * checkbox is an icon drawn into the second text with a clickable span, and its state lives in
 * that text view's tag, which setCheckBoxIcon rewrites each time the icon changes. Tapping the
 * third text swaps the main layout for a web view showing the policy, and back steps through the
 * web history before returning to the main layout. Disagreeing asks for confirmation and then
 * returns disagreeCode; leaving with back returns cancelCode.
 */
package com.cymetro.wankasportwristlet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.PrivacyPolicyHelper;

public class DataPrivacyActivity extends Activity {

    private TextView privacyTwoText;
    private TextView agreeText;
    private LinearLayout mainLayout;
    private WebView webView;
    /**
     * Read from the nextActivity extra; when present, agreeing opens that activity and this screen
     * relays its result instead of returning agreeCode.
     */
    private Class nextActivity;
    private int disagreeCode;
    private int agreeCode;
    private int cancelCode;

    private AlertDialog dialog;

    /**
     * @param requestCode 跳转后想要获取的reqestCode
     * @param agreeCode 同意后的任务码
     * @param disagreeCode 不同意后的任务码
     * @param cancelCode 撤销任务的任务码
     */
    public static void start(Activity activity, int requestCode, int agreeCode,
            int disagreeCode, int cancelCode) {

        // Only the three codes are put in the intent; neither launcher sets nextActivity, so
        // agreeing after these launches returns agreeCode directly.
        Intent intent = new Intent(activity, DataPrivacyActivity.class);
        intent.putExtra("agreeCode", agreeCode);
        intent.putExtra("disagreeCode", disagreeCode);
        intent.putExtra("cancelCode", cancelCode);
        activity.startActivityForResult(intent, requestCode);
    }
    
    public static void start(Fragment fragment, int requestCode, int agreeCode,
            int disagreeCode, int cancelCode) {

        // Same extras as the Activity launcher, but the fragment starts the activity, so the
        // result goes back to the fragment's onActivityResult.
        Intent intent = new Intent(fragment.getActivity(), DataPrivacyActivity.class);
        intent.putExtra("agreeCode", agreeCode);
        intent.putExtra("disagreeCode", disagreeCode);
        intent.putExtra("cancelCode", cancelCode);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_privacy);

        // Extras are read before the views are built because the click handlers later return these
        // codes.
        readIntent();

        initTitle();

        initWebView();

        initViews();

    }

    private void initViews() {
        mainLayout = (LinearLayout) findViewById(R.id.data_privacy_ly);
        agreeText = (TextView) findViewById(R.id.agree_tv);
        privacyTwoText = (TextView) findViewById(R.id.data_privacy_two_tv);
        initOneText();
        // Starts unticked, which also sets the tag to false before any click can read it.
        setCheckBoxIcon(R.drawable.check_box_uncheck);
        initThreeText();

    }

    private void initOneText() {
        TextView textView = (TextView) findViewById(R.id.data_privacy_one_tv);
        textView.setText(getResources().getString(R.string.id_data_privacy1));
    }

    private void setCheckBoxIcon(int resourceId) {
        // The first five characters of this text are covered by the image span and the toggle span
        // below, so they are drawn as the checkbox icon and tapping them toggles agreement; the
        // range 0 to 5 depends on that prefix being exactly five characters.
        String text = "hello" + getResources().getString(R.string.id_data_privacy2);

        SpannableString spannableString = new SpannableString(text);

        Drawable drawable = getResources().getDrawable(resourceId);
        // The icon is sized 20 dp square; at density 2.0 that is (int)(40 + 0.5) = 40 px per side.
        drawable.setBounds(0, 0, dpToPx(20), dpToPx(20));
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

        spannableString.setSpan(imageSpan, 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AgreeToggleSpan(), 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is needed for the clickable span to receive taps.
        privacyTwoText.setMovementMethod(LinkMovementMethod.getInstance());

        privacyTwoText.setText(spannableString);
        // The tag mirrors the icon: true only for check_box and false for any other resource;
        // agreeClick and AgreeToggleSpan read it.
        if (resourceId == R.drawable.check_box) {
            privacyTwoText.setTag(true);
        } else {
            privacyTwoText.setTag(false);
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dpToPx(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; at density 1.5, 13 dp gives
        // 19.5 + 0.5 = 20 px.
        return (int) (dpValue * scale + 0.5f);
    }

    private void initThreeText() {
        TextView threeText = (TextView) findViewById(R.id.data_privacy_three_tv);
        String string = getResources().getString(R.string.id_data_privacy3);
        SpannableString ss = new SpannableString(string);
        // The whole string is underlined and clickable; the empty updateDrawState stops the span
        // from applying link styling, so only the UnderlineSpan shows.
        ss.setSpan(new UnderlineSpan(), 0, string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                // 不使用 ClickableSpan 默认的链接样式
            }

            @Override
            public void onClick(View widget) {
                // Switches to the policy view only while it is hidden; onBackPressed switches
                // back.
                if (webView.getVisibility() == View.GONE) {
                    webView.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                }
            }
        }, 0, string.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        threeText.setMovementMethod(LinkMovementMethod.getInstance());
        threeText.setText(ss);
    }

    private void readIntent() {
        Intent intent = getIntent();
        
        nextActivity = (Class) intent.getSerializableExtra("nextActivity");
        // The defaults are -1 for agree and 0 for the other two, the values of Activity.RESULT_OK
        // and RESULT_CANCELED.
        agreeCode = intent.getIntExtra("agreeCode", -1);
        disagreeCode = intent.getIntExtra("disagreeCode", 0);
        cancelCode = intent.getIntExtra("cancelCode", 0);
    }

    private void initTitle() {
        TextView titleTextView = (TextView) findViewById(R.id.data_privacy_titleView);
        titleTextView.setText(getResources().getString(R.string.data_privacy_title));
        RelativeLayout back = (RelativeLayout) findViewById(R.id.data_privacy_title);

        back.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    private void initWebView() {

        webView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // setting support wide viewport (view port is the size of content)
        webSettings.setUseWideViewPort(true);

        // support zoom
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        webSettings.setDefaultTextEncodingName("UTF-8");

        // The policy address comes from PrivacyPolicyHelper and the page is loaded here, before
        // the user asks to see it.
        String assetUrl = PrivacyPolicyHelper.getPrivacyPolicyUrl(this);
        webView.loadUrl(assetUrl);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing mailto is handed to a mail app with ACTION_SENDTO, and every
                // other URL is loaded in this same web view; returning true keeps WebView from
                // handling the navigation itself.
                if (url.contains("mailto")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No mail app is installed, so the link is ignored.
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });
    }

    public void disAgreeClick(View view) {
        showDialog();
    }

    private void showDialog() {
        // Built once and reused on later disagree taps; onDestroy dismisses and clears it.
        if (dialog == null) {

            View dialogView = LayoutInflater.from(DataPrivacyActivity.this).inflate(
                    R.layout.dialog_style, null);
            TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);

            Button negativeButton = (Button) dialogView.findViewById(R.id.negativeButton);
            Button positiveButton = (Button) dialogView.findViewById(R.id.positiveButton);

            negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Confirming returns disagreeCode to the caller and closes the screen; the
                    // negative button only closes the dialog.
                    setResult(disagreeCode);
                    finish();
                }
            });

            AlertDialog.Builder builder;
            // The custom dialog theme is applied only from Lollipop on; older versions use the
            // default theme.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                builder = new AlertDialog.Builder(this);
            }else{
                builder = new AlertDialog.Builder(this, R.style.Theme_Dialog);
            }
            builder.setView(dialogView);

            dialog = builder.create();
        }
        dialog.show();

    }

    public void agreeClick(View view) {
        // Nothing happens until the checkbox is ticked; the tag holds the Boolean written by
        // setCheckBoxIcon.
        if ((Boolean) privacyTwoText.getTag()) {
            if (nextActivity != null) {
                // Request code 1 is matched in onActivityResult, which passes the next activity's
                // result code on to this screen's caller.
                startActivityForResult(new Intent(this,nextActivity), 1);
            } else {
                setResult(agreeCode);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // The web view is detached from its parent, and its loading, history and child views
            // are cleared before destroy is called.
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
        }
        if (dialog != null) {
            // Dismissing here keeps the dialog window from outliving the activity.
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result from nextActivity is handled; the caller receives its resultCode
        // unchanged and this screen finishes.
        if (requestCode == 1) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While the policy is showing, back first walks the web history and then returns to the
        // main layout; only from the main layout does back return cancelCode and close.
        if (mainLayout.getVisibility() == View.GONE && webView.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                mainLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        } else {
            setResult(cancelCode);
            super.onBackPressed();
        }
    }

    class AgreeToggleSpan extends ClickableSpan {

        public AgreeToggleSpan() {
            super();
        }

        @Override
        public void onClick(View widget) {
            // Each tap flips the state: setCheckBoxIcon redraws the icon and rewrites the tag, and
            // the agree text's background and clickability follow it.
            if ((Boolean) privacyTwoText.getTag()) {
                setCheckBoxIcon(R.drawable.check_box_uncheck);
                agreeText.setBackground(ContextCompat.getDrawable(DataPrivacyActivity.this, R.drawable.grey_grey_re));
                agreeText.setClickable(false);
            } else {
                setCheckBoxIcon(R.drawable.check_box);
                agreeText.setBackground(ContextCompat.getDrawable(DataPrivacyActivity.this, R.drawable.blue_blue_re));
                agreeText.setClickable(true);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Keeps the icon span from being underlined like a link.
            ds.setUnderlineText(false);
        }
    }

}
