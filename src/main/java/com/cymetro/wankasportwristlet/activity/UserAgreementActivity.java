/*
 * Shows the terms of use, or the privacy policy when the type extra is 2, from HTML pages bundled
 * in the assets and picked by the device locale. The WebView hands mailto links to an email app
 * and keeps other links inside itself. Back walks the WebView history before leaving the screen,
 * and onDestroy detaches and destroys the WebView.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cymetro.common.base.BaseFragmentActivity;
import com.cymetro.wankasportwristlet.R;

import java.io.IOException;
import java.util.Locale;

public class UserAgreementActivity extends BaseFragmentActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initViews() {
		this.setTitleText(getResources().getString(R.string.userAgreement_title));
	    this.setTitleBg(R.drawable.top_bg);
	    this.setLeftImageBtnBg(R.drawable.back);
	    String pageName;
	    // Any type other than 2, including a missing extra, shows the terms of use.
	    if (getIntent().getIntExtra("type", 0) == 2) {
	        this.setTitleText(getResources().getString(R.string.privacy_policy));
	        pageName = "privacy_policy";
	    }else {
	        this.setTitleText(getResources().getString(R.string.teams_of_use));
	        pageName = "teams_of_use";
	    }
	    String url = findLocalizedPage(pageName);
		webView = (WebView) findViewById(R.id.wb);
		WebSettings settings = webView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setTextSize(WebSettings.TextSize.NORMAL);
		settings.setDefaultTextEncodingName("UTF-8");
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any URL containing "mailto" anywhere goes to ACTION_SENDTO; with no app to
				// handle it, the error is only logged.
				if(url.contains("mailto")){
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						startActivity(emailIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}else{
					view.loadUrl(url);
				}
				// Returning true means this client handles every navigation itself, including the
				// ones it passes back to loadUrl.
				return true;
			}
		});
	}
	
	private String findLocalizedPage(String pageName) {
	    // Fallback when no better asset matches or the listing fails.
	    String defaultPage = "file:///android_asset/" + pageName + "/en.html";    // default
	    Locale locale = Locale.getDefault();
	    String language = locale.getLanguage();
	    String region = locale.getCountry();
	    // Spanish with a set region outside the five excluded ones maps to the Mexican page: es_AR
	    // looks for es-rMX.html, while es_ES keeps es-rES.html.
	    if ("es".equals(language) && isValidRegion(region)) {
	        region = "MX";
	    }
	    String localizedPage = String.format("file:///android_asset/" +pageName +"/%s-r%s.html",language,region);
	    String languageOnly = String.format("file:///android_asset/" +pageName +"/%s.html",language);
	    
	    AssetManager am = getAssets();
	    String[] assetList;
	    try {
	        assetList = am.list(pageName);
	        // An exact language-and-region file wins and ends the scan; a language-only file is
	        // kept as a fallback that a later exact match still overrides, e.g. de_AT with de.html
	        // and en.html present returns de.html.
	        for (String asset : assetList) {
	            String path = "file:///android_asset/"+pageName+"/"+asset;
	            if (path.equals(localizedPage)) {
	            	defaultPage = localizedPage;
	                break;
	            }else if (path.contains(languageOnly)) {
	            	defaultPage = languageOnly;
	            }
	        }
	    }catch (IOException e) {
	        e.printStackTrace();
	    }
	    return defaultPage;
	};

	private static boolean isValidRegion(String region) {
	    // True only for a nonempty region other than ES, IC, EA, PH and GQ.
	    return !TextUtils.isEmpty(region) && !"ES".equals(region) && !"IC".equals(region) && !"EA".equals(region) && !"PH".equals(region) && !"GQ".equals(region);
	}
	
	@Override
	public void onBackPressed() {
		// Back first steps through pages opened inside the WebView.
		if(webView.canGoBack()){
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// The WebView is detached from its parent first, then loading stops and its state is
			// cleared before destroy.
			ViewParent parent = webView.getParent();
			if (parent != null) {
				((ViewGroup)parent).removeView(webView);
			}
			webView.stopLoading();
			webView.getSettings().setJavaScriptEnabled(false);
			webView.clearHistory();
			webView.clearView();
			webView.removeAllViews();
			webView.destroy();
		}
	}

}
