/*
 * Shows the website named by the web_url string resource inside an in-app WebView, with a loading
 * dialog until the page starts to arrive. onCreate shows the dialog and then calls initView, which
 * configures and loads the WebView and attaches two clients. ProgressChromeClient closes the
 * dialog from progress callbacks, and SslWebViewClient keeps link navigation inside the view and
 * asks the user what to do on certificate errors.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.DialogHelper;

public class OfficialWebSiteActivity extends BaseActivity {
	private WebView webView;
	private WebSettings settings;
	LoadingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_official_website);
		setTitle(getResources().getString(R.string.official_website));
		progressDialog = new LoadingDialog(this);
		// The keep-showing flag set here is cleared in ProgressChromeClient right before dismiss.
		progressDialog.setKeepShowing(true);
		progressDialog.show();
		initView() ;
	}

	private void initView(){
		webView = (WebView)findViewById(R.id.webView);
		settings = webView.getSettings() ;
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadsImagesAutomatically(true);
		//WebView背景色
		webView.setBackgroundColor(getResources().getColor(R.color.white));
		webView.loadUrl(getString(R.string.web_url));
		webView.setWebViewClient(new SslWebViewClient());//防止跳转到系统默认浏览器
		webView.setWebChromeClient(new ProgressChromeClient());
	}
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Progress runs from 0 to 100; the dialog closes at the first report of 20 or more,
			// and the isShowing check stops later reports from dismissing it again.
			if(newProgress >= 20 && progressDialog.isShowing()){
				progressDialog.setKeepShowing(false);
				progressDialog.dismiss();
			}
		}
	}
	private class SslWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link in this same view and returning true keeps navigation inside the
			// activity instead of handing the URL to another app.
			view.loadUrl(url);
			return  true ;
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// Each certificate error opens a dialog: the positive button continues the load with
			// proceed, the negative button stops it with cancel, and any other button value leaves
			// the handler untouched.
			Dialog alert = DialogHelper.buildDialog(OfficialWebSiteActivity.this,
					getString(R.string.MainActivity_tishi),
					getString(R.string.notification_ssl_error),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch ( which ){
								case DialogInterface.BUTTON_POSITIVE:
									handler.proceed();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									handler.cancel();
									break;
								default:
									break;
							}
						}
					},
					new String[]{getString(R.string.wanka_70), getString(R.string.wanka_16)});
			alert.show();
		}
	}
}
