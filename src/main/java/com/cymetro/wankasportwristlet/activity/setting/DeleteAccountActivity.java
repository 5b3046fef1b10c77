/*
 * Lets a logged-in user delete their account by re-entering the password. deleteAccount checks
 * that the password is non-blank and 6 to 16 characters long, then sends it with the stored login
 * user id through HTTP_USERUtils. The reply comes back through onMessage under code 131113. A "1"
 * reply wipes the local login state, falls back to user id "10000", broadcasts LOG_OUT_CLEAR_DATA,
 * and closes this screen along with any SetsAboutActivity. A "403" reply reports a wrong password,
 * and any other reply reports a timeout.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.wankasportwristlet.ActivityStackManager;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.ExLogInfoIQProvider;
import com.cymetro.wankasportwristlet.activity.ForgetPasswordActivity;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.httphessian.HTTP_USERUtils;
import com.cymetro.wankasportwristlet.util.AppSettings;

/**账号注销
 */

public class DeleteAccountActivity extends RegisterXmppServiceActivity implements View.OnClickListener, MessageListener {

    private HTTP_USERUtils userUtils;
    /**
     * Password entry box; its text is what deleteAccount validates and sends.
     */
    private EditText accountInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        initViews();
        userUtils = new HTTP_USERUtils(this);
    }

    private void initViews() {
        setTitle(getResources().getString(R.string.id_delete_account));
        LinearLayout deleteAccountLayout = (LinearLayout) findViewById(R.id.delete_account_btn);
        deleteAccountLayout.setOnClickListener(this);
        TextView forgetPasswordTextView = (TextView) findViewById(R.id.delete_forget_password);
        forgetPasswordTextView.setOnClickListener(this);
        accountInput = (EditText) findViewById(R.id.delete_account_et);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_forget_password: {
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            }
            case R.id.delete_account_btn: {
                deleteAccount();
                break;
            }
            default:
                break;
        }
    }

    private void deleteAccount() {
        String mPwd = accountInput.getText().toString();

        // isEmpty rejects null and "", and the trim check also rejects input that is only
        // whitespace, such as "   ".
        if (TextUtils.isEmpty(mPwd) || mPwd.trim().equals("")) {
            Toast.makeText(this, R.string.register_password_is_null, Toast.LENGTH_SHORT).show();
            return;
        }

        // Length is taken on the untrimmed text, so " abcde" counts as 6 and passes, while "abcde"
        // (5 characters) or any 17-character input is rejected.
        if (mPwd.length() < 6 || mPwd.length() > 16) {
            Toast.makeText(this, R.string.register_password_mast_4_to_10, Toast.LENGTH_SHORT).show();
            return;
        }

        String userName = AppSettings.getInstance().getLoginUserId();
        // Nothing is returned here; the server's answer reaches onMessage instead.
        userUtils.deleteUser(userName, mPwd);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // result of the delete-user request
            case 131113: {
                Log.i("DeleteAccountActivity", "resultBack: " + msg.obj);
                if ("1".equals(msg.obj)) {
                    // Cached and stored login data are cleared before the identity is reset, so
                    // later screens see only user "10000" with an empty password.
                    ExLogInfoIQProvider.clear();
                    AppSettings.getInstance().clearLoginPrefs();
                    AppSettings.getInstance().saveLoginCredentials("10000", "");
                    AppSettings.getInstance().setLoginUserId("10000");
                    App.getInstance().clearCachedUser();
                    App.getInstance().resetUser();
                    sendOrderedBroadcast(new Intent("LOG_OUT_CLEAR_DATA"), null);
                    finish();
                    // After finishing itself, this also closes any SetsAboutActivity left on the
                    // activity stack, so the user does not land back in account settings.
                    ActivityStackManager.getInstance().finishActivitiesOf(SetsAboutActivity.class);
                    Toast.makeText(this, R.string.id_account_deleted, Toast.LENGTH_SHORT).show();
                } else if ("403".equals(msg.obj)) {
                    Toast.makeText(this, R.string.id_pwd_err, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.time_out, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
