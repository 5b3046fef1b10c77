/*
 * Shows the points rules from a bundled HTML page picked by the device language, with English as
 * the fallback. Its handler also takes a getPointRule reply: usable text is shown in a TextView
 * when no cached text is held and is always written to SharedPreferences, while a failed reply
 * shows the stored text instead.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;

import java.util.Locale;

/**
 * 积分规则界面
 */
public class IntegralRulesActivity extends  BaseActivity {

    /**
     * SharedPreferences file name and key used by saveContent and loadContent.
     */
    private final String prefName = "INTEGRAL_RULES";
    private final String contentKey = "INTEGRAL_RULES_CONTENT";
    private TextView contentView;
    /**
     * While this is empty, a fresh reply is shown as well as stored.
     */
    String cachedContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_rules);
        needShowLoading = false;
        setTitle(this.getResources().getString(R.string.integral_rules_title_zhou));
        setTitleBg(R.drawable.top_bg);
        setLiftImageBtnBg(R.drawable.back);
        contentView = (TextView)findViewById(R.id.tv_content_integralRules);

        loadPage((WebView)findViewById(R.id.wb));
    }


    private void loadPage(WebView webView){
        String language = Locale.getDefault().getLanguage(); //当前系统语言

        Log.e("language",language);

        // Built from the language code, so "fr" gives html2/fr.html; it is only loaded if the
        // language passes the check below.
        String url = "file:///android_asset/html2/"+ language+".html";

        // Most codes match by prefix, but "tr" and "bg" must match exactly; any other language,
        // such as "zh", loads the English page.
        if(language.startsWith("ar") || language.startsWith("de")
                 || language.startsWith("en") || language.startsWith("es")
                || language.startsWith("fr")  || language.startsWith("it")
                || language.startsWith("nl")  || language.startsWith("pt")
                || language.startsWith("ru")  || language.startsWith("cs")
                || language.startsWith("hu")  || language.startsWith("hr")
                || language.startsWith("pl")  || language.startsWith("el")
                || language.startsWith("sk")|| language.equals("tr")
                || language.equals("bg")    || language.startsWith("in")
                ){
            webView.loadUrl(url);
        }else{
            webView.loadUrl("file:///android_asset/html2/en.html");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Replies are told apart by the hashCode of the request name they came from.
                if(msg.what=="getPointRule".hashCode()){
                    // An empty reply or one of the literal strings "time_out", "0", "300" or "500"
                    // counts as no content, and the stored text is shown instead.
                    if(!TextUtils.isEmpty(msg.obj.toString())&&!"time_out".equals(msg.obj.toString())
                            &&!"0".equals(msg.obj.toString())&&!"300".equals(msg.obj.toString())&&!"500".equals(msg.obj.toString())) {
                        String content = msg.obj.toString();
                        if(TextUtils.isEmpty(cachedContent))
                            contentView.setText(content);
                        saveContent(content);
                    }else{
                        // Shows an empty string if nothing has been saved yet.
                        contentView.setText(loadContent());
                    }
                }
            }
        };
    }

    public void saveContent(String content){
        SharedPreferences sharedPreferences = App.getInstance().getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(contentKey, content);
        // commit writes synchronously, on the main thread when called from the handler.
        editor.commit();
    }

    public String loadContent(){
        SharedPreferences sharedPreferences = App.getInstance().getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(contentKey, "");
    }


}
