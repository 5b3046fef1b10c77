/*
 * Dialog button listener that, on the positive button only, starts a QQ login with scope "all"
 * through QqAuthHelper; on success the response JSON is stored in AppSettings and applied to the
 * client as its token, and each outcome is reported by a toast on activity.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.DialogInterface;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.api.qq.QqAuthHelper;
import com.cymetro.wankasportwristlet.util.AppSettings;

class QqLoginClickListener implements DialogInterface.OnClickListener {

    /**
     * Must be assigned before a click, as every login callback toasts through it.
     */
    MainActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which== DialogInterface.BUTTON_POSITIVE ){
            QqAuthHelper.getClient().login(activity, "all", new com.tencent.tauth.IUiListener() {

                @Override
                public void onComplete(Object o) {
                    AppSettings.getInstance().setQqHealthLoginInfo(o.toString());
                    QqAuthHelper.applyTokenJson(QqAuthHelper.getClient(), o.toString());
                    activity.showToastResId(R.string.qq_login_successed);
                }

                @Override
                public void onError(com.tencent.tauth.UiError dVar) {
                    activity.showToast(dVar.errorMessage);
                }

                @Override
                public void onCancel() {
                    activity.showToastResId(R.string.cancel_qq_login);
                }
            });
        }
    }

}
