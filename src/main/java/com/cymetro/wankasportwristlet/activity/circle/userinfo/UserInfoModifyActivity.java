/*
 * Edits the logged-in user's profile. Tapping a row opens a picker or an editor screen; each
 * picker callback stores the chosen value in a string field and sends a request through
 * XmppManager with that value in its position. The server's answer arrives as an
 * "ACTION_INTENT_MODIFY_PERSONAL_DATA" broadcast, which the receiver passes to the handler. "500"
 * shows an error and redraws the stored profile, "1" saves the field values, and any other text
 * saves them with that text as the new avatar URL. showUserInfo, called on every onResume, fills
 * the fields that saveUserInfo later parses, so it must run first.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.GetImgFragment;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.view.CircleImageView;

import java.io.File;
import java.math.BigDecimal;

/**
 * 个人资料界面
 */
public class UserInfoModifyActivity extends RegisterXmppServiceActivity implements View.OnClickListener,
        GetImgFragment.OnImageSelectedListener, DatePickerFragment.OnDateSelectedListener,
        HeightOrWeightFragment.OnValueSelectedListener, ImageSourceFragment.OnSourceSelectListener {

    private CircleImageView avatarView;
    private TextView nickView;
    private TextView sexView;
    private TextView heightView;
    private TextView weightView;
    private TextView ageView;
    private TextView introduceView;

    private LinearLayout avatarLayout;  // 头像区域
    private LinearLayout nickLayout;    // 昵称区域
    private LinearLayout heightLayout;  // 身高区域
    private LinearLayout weightLayout;  // 体重区域
    private LinearLayout ageLayout;     // 年龄区域
    private LinearLayout introduceLayout;// 个人简介区域
    private LinearLayout sexLayout;     // 性别区域

    ActionBroadcastReceiver receiver;
    /**
     * Its action is added once in onCreate, and the same filter is reused for every registration
     * in onResume.
     */
    IntentFilter filter = new IntentFilter();
    /**
     * The pending string fields below are reloaded from App's profile by each showUserInfo call.
     * Picker callbacks overwrite them until the next save.
     */
    private String avatarPath;
    private String nickname;
    private String height;
    private String weight;
    private String birthday;
    private String introduce;
    private String sexCode;
    private String age;
    /**
     * Starts true so the first showUserInfo loads the avatar. After that only onImageSelected sets
     * it again, and showUserInfo clears it after loading.
     */
    private boolean avatarChanged = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo_modify);
        initViews();
        filter.addAction("ACTION_INTENT_MODIFY_PERSONAL_DATA");
        // Wraps this class's own handler field. It is registered in onResume and unregistered in
        // onPause.
        receiver = new ActionBroadcastReceiver(handler);
    }

    private void initViews() {
        avatarView = (CircleImageView) findViewById(R.id.touxiang_imageView);
        setTitle(getResources().getString(R.string.user_info));

        avatarLayout = (LinearLayout) findViewById(R.id.touxiang_linearlayout);
        nickLayout = (LinearLayout) findViewById(R.id.modify_nick_layout);
        sexLayout = (LinearLayout) findViewById(R.id.modify_sex_layout);
        weightLayout = (LinearLayout) findViewById(R.id.modify_weight_layout);
        heightLayout = (LinearLayout) findViewById(R.id.modify_height_layout);
        ageLayout = (LinearLayout) findViewById(R.id.modify_age_layout);
        introduceLayout = (LinearLayout) findViewById(R.id.modify_introduce_layout);

        avatarLayout.setOnClickListener(this);
        nickLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        weightLayout.setOnClickListener(this);
        heightLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        introduceLayout.setOnClickListener(this);

        nickView = (TextView) findViewById(R.id.modify_nick_tv);
        sexView = (TextView) findViewById(R.id.modify_sex_tv);
        heightView = (TextView) findViewById(R.id.modify_height_tv);
        weightView = (TextView) findViewById(R.id.modify_weight_tv);
        ageView = (TextView) findViewById(R.id.modify_age_tv);
        introduceView = (TextView) findViewById(R.id.modify_introduce_tv);
    }

    private void showUserInfo(UserInfo userInfo) {
        // Gender 0 shows as boy and any other value as girl, so sexCode is always "0" or "1".
        if (userInfo.getGender() == 0) {
            sexView.setText(R.string.boy);
            sexCode = "0";
        } else {
            sexView.setText(R.string.girl);
            sexCode = "1";
        }

        // A height or weight of 0 is treated as unset and defaults to 170 or 50.
        if (userInfo.getHeight() == 0) {
            height = "170";
        } else {
            height = "" + userInfo.getHeight();
        }

        if (userInfo.getWeight() == 0) {
            weight = "50";

        } else {
            // Rounds half-up to one decimal: 72.36 becomes "72.4".
            weight = new BigDecimal(userInfo.getWeight()).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "";
        }

        // A missing, blank or dash-less birth date is replaced on the passed UserInfo object
        // itself, not only in the field.
        if (userInfo.getBirthDate() == null || userInfo.getBirthDate().trim().equals("") || userInfo.getBirthDate().indexOf("-") == -1)
            userInfo.setBirthDate("1988-08-08");
        birthday = userInfo.getBirthDate();
        // The shown age comes from getAge, not from the birthday above.
        age = "" + userInfo.getAge();
        avatarPath = userInfo.getHeadpath();
        introduce = userInfo.getSignature();
        nickname = userInfo.getNick();

        nickView.setText(userInfo.getNick());
        if (App.isCustomBrand() && App.getLanguage().equals("ru")) {
            heightView.setText(height + getString(R.string.ru_cm));
        } else {
            heightView.setText(height + " cm");
        }
        if (App.getLanguage().equals("bg") || App.getLanguage().equals("ru") || App.getLanguage().equals("cs") ||
                App.getLanguage().equals("hu") || App.getLanguage().equals("hr") || App.getLanguage().equals("pl") ||
                App.getLanguage().equals("tr")) {
            // For the listed languages the decimal point shows as a comma, so "72.4" displays as
            // "72,4". The weight field itself keeps the dot, because saveUserInfo parses it.
            weightView.setText(weight.replace(".", ",") + getString(R.string.weight_kg));
        } else {
            weightView.setText(weight + getString(R.string.weight_kg));
        }
        introduceView.setText(userInfo.getSignature());
        if (avatarChanged) {
            ImageLoaderHelper.displayAvatar(userInfo.getHeadpath(),
                    avatarView);
            avatarChanged = false;
        }
        ageView.setText(age);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            case R.id.touxiang_linearlayout: {
                // The chosen picture comes back through onImageSelected.
                GetImgFragment.show2(this, true);
            }
            break;

            case R.id.modify_nick_layout: { //昵称
                Intent intent = new Intent(this, UserInfoNickAndIntroduceModifyActivity.class);
                intent.putExtra("type", 0);
                // Type 0 edits the nickname and type 1 the introduction. Both start from App's
                // current profile, not from the pending fields.
                intent.putExtra("string", App.getInstance().getUserInfo().getNick());
                startActivity(intent);
            }
            break;

            case R.id.modify_sex_layout: { //性别
                // The sex choice comes back through onSourceSelected as the gender code.
                ImageSourceFragment.show(this, true);
            }
            break;

            case R.id.modify_height_layout: { //身高
                // Bounds are 100–250 for height and 30–200 for weight, with the current value as
                // the start. The answer comes back through onValueSelected.
                HeightOrWeightFragment.showHeight(this, 100, 250, height);
            }
            break;

            case R.id.modify_weight_layout: { //体重
                HeightOrWeightFragment.showDecimal(this, 30, 200, weight);
            }
            break;

            case R.id.modify_age_layout: { //年龄
                // The answer arrives in onDateSelected as birthday and age joined by a marker.
                DatePickerFragment.show(this, birthday, 1);
            }
            break;

            case R.id.modify_introduce_layout: { //个人简介
                Intent intent = new Intent(this, UserInfoNickAndIntroduceModifyActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("string", App.getInstance().getUserInfo().getSignature());
                startActivity(intent);
            }
            break;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == "ACTION_INTENT_MODIFY_PERSONAL_DATA".hashCode()) {
                final String jsonString = msg.obj.toString();
                Log.d("liu", "fdsa=" + msg.toString());
                if (jsonString.equals("500")) {
                    Toast.makeText(UserInfoModifyActivity.this, R.string.ModifiPersonalDataActivity_serverAbnormal, Toast.LENGTH_SHORT).show();
                    // Keeps the redraw from reloading the avatar, so the view keeps whatever image
                    // it currently shows.
                    avatarChanged = false;
                    showUserInfo(App.getInstance().getUserInfo());
                } else if (jsonString.equals("1")) {
                    // "1" saves the values without changing the avatar URL; any other text becomes
                    // the new avatar URL.
                    saveUserInfo(null);
                } else {
                    saveUserInfo(jsonString);
                }
            }
        }
    };

    /**
     * Copies the pending fields into App's shared profile and redraws from it, then stores it with
     * UserInfoDao.update. Weight is rounded again: "72.36" gives round(723.6) = 724, which is
     * 72.4. Height must be integer text or parseInt throws.
     */
    public void saveUserInfo(String imgurl) {
        UserInfo userInfo = App.getInstance().getUserInfo();
        userInfo.setHeight(Integer.parseInt(height));
        String floatText = weight;
        userInfo.setWeight((float) (Math.round(Float.parseFloat(floatText) * 10) / 10.0));
        userInfo.setGender(Integer.parseInt(sexCode));
        userInfo.setNick(nickname);
        userInfo.setBirthDate(birthday);
        userInfo.setSignature(introduce);
        if (imgurl != null) userInfo.setHeadpath(imgurl);
        Log.d("liu", "touxiangPaht=" + avatarPath);
        if (avatarChanged) {
            Log.d("liu", "touxiangPaht=" + avatarPath);
            // Shows the picked local file at once. showUserInfo then loads from the head path and
            // clears the flag.
            avatarView.setImageBitmap(BitmapFactory.decodeFile(avatarPath));
        }
        showUserInfo(userInfo);
        UserInfoDao.update(userInfo);
        Toast.makeText(this, R.string.setting_succeed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        registerReceiver(receiver, filter);
        // showUserInfo clears the flag, so its earlier value is restored afterward, and a pending
        // avatar change still counts when saveUserInfo runs.
        boolean avatarc = avatarChanged;
        showUserInfo(App.getInstance().getUserInfo());
        avatarChanged = avatarc;
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }


    @Override
    public void onImageSelected(File imageFile) {
        // Sends only the local image path, in the tenth argument. The new URL comes back in the
        // modify broadcast.
        avatarChanged = true;
        avatarPath = imageFile.getPath();
        XmppManager xmpp = XmppManager.getInstance().connect(this, true);
        xmpp.sendFullRequest("", "", "", "", "", "", "", "", "", avatarPath, "", "");
    }

    @Override
    public void onSourceSelected(int source) {
        // The picker's int becomes the gender code sent in the sixth argument.
        sexCode = source + "";
        XmppManager xmpp = XmppManager.getInstance().connect(this, true);
        xmpp.sendFullRequest("", "", "", "", "", sexCode, "", "", "", "", "", "");
    }

    @Override
    public void onDateSelected(String textString) {
        Log.d("liu", "textString" + textString);
        if (textString != null) {
            // Expects "birthday<marker>age", for example "1990-05-01dafecdf35". A marker at index
            // 0 or no marker leaves the old values, and the old birthday is sent.
            if (textString.indexOf("dafecdf") > 0) {
                age = textString.split("dafecdf")[1];
                birthday = textString.split("dafecdf")[0];
            }
            XmppManager xmpp = XmppManager.getInstance().connect(this, true);
            xmpp.sendFullRequest("", "", "", "", "", "", "", birthday, "", "", "", "");
        }
    }

    @Override
    public void onValueSelected(String textString, int lb) {
        if (textString != null) {
            // lb 0 means height, anything else weight. Both current values go out together, weight
            // in the fourth argument and height in the seventh.
            if (0 == lb) height = textString;
            else weight = textString;
            XmppManager xmpp = XmppManager.getInstance().connect(this, true);
            xmpp.sendFullRequest("", "", "", weight, "", "", height, "", "", "", "", "");
        }
    }
}
