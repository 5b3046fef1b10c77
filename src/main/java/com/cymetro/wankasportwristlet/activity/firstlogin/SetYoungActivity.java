/*
 * Final step of the first-login profile wizard: the user picks one of three age groups, and the
 * next button turns that choice into a birth date and sends weight, sex, height and birth date
 * through XmppManager. The screen does not move on at click time. It waits for the
 * ACTION_INTENT_MODIFY_PERSONAL_DATA broadcast, which ActionBroadcastReceiver hands to the handler
 * while the activity is resumed. On a reply other than "500", the handler calls saveProfile. That
 * method writes the values into the app's UserInfo, stores it, then opens either the scale screen
 * or the main screen.
 */
package com.cymetro.wankasportwristlet.activity.firstlogin;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.activity.ElectronicScaleActivity;
import com.cymetro.wankasportwristlet.activity.LoginAcitivty;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;

import java.util.Calendar;

public class SetYoungActivity extends BaseActivity implements View.OnClickListener {

    //选择年龄段，可设置三个，分别为20,40，60
    private int sex;
    private int weight;
    private int height;
    private LinearLayout layout1;
    private LinearLayout layout2;
    private LinearLayout layout3;
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private ImageView image1, image2, image3;
    private Button lastButton;
    private Button nextButton;
    /**
     * One of 20, 40 or 60, set by the three age-group layouts. The default of 20 matches the first
     * group being highlighted by initViews.
     */
    private int age = 20;

    /**
     * Filled only when next is pressed, in the form year-01-01; saveProfile stores whatever it
     * holds at that time.
     */
    private String birthYear = "";
    ActionBroadcastReceiver receiver;

    IntentFilter intentFilter = new IntentFilter();
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are matched by the hash code of the action string, the same action that is
            // added to intentFilter in onCreate.
            if (msg.what == "ACTION_INTENT_MODIFY_PERSONAL_DATA".hashCode()) {
                String str = msg.obj.toString();
                // A reply of "500" only shows a server-error toast and keeps the screen open, so
                // next can be pressed again. A reply of "1" and any other reply both save the
                // profile; any other reply is handed over as the argument.
                if (str.equals("500")) {
                    Toast.makeText(SetYoungActivity.this, R.string.ModifiPersonalDataActivity_serverAbnormal, Toast.LENGTH_SHORT).show();
                } else if (str.equals("1")) {
                    saveProfile(null);
                } else {
                    saveProfile(str);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_age);

        sex = getIntent().getIntExtra("sex", 0);
        weight = getIntent().getIntExtra("weight", 50);
        height = getIntent().getIntExtra("height", 170);
        intentFilter.addAction("ACTION_INTENT_MODIFY_PERSONAL_DATA");
        initViews();
        receiver = new ActionBroadcastReceiver(handler);
    }

    @Override
    protected void onResume() {
        // The receiver is registered on resume and unregistered on pause, so a reply broadcast
        // that arrives while the screen is paused does not reach the handler.
        registerReceiver(receiver, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Does nothing when App has no user info. Otherwise the height, weight, gender and birth date
     * collected by the wizard overwrite the user's fields, are written with UserInfoDao, and the
     * cached user is cleared.
     */
    public void saveProfile(String url) {

        UserInfo user = App.getInstance().getUserInfo();
        if (user != null) {
            user.setHeight(height);
            user.setWeight(weight);
            user.setGender(sex);
            user.setBirthDate(birthYear);
            UserInfoDao.update(user);
            App.getInstance().clearCachedUser();
            Intent intent = new Intent();
            // A loginFlag of 3 opens ElectronicScaleActivity with FLAG_ACTIVITY_CLEAR_TOP; this
            // branch sets no result code before finishing.
            if (LoginAcitivty.loginFlag == 3) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(this, ElectronicScaleActivity.class);
                startActivityForResult(intent, LoginAcitivty.loginFlag);
                finish();
            } else {
                intent.setClass(this, MainActivity.class);

                // Other flags open MainActivity with sport mode reset to 0. setResult(3) comes
                // before finish, so SetHeightActivity receives 3 and the chain of steps closes.
                App.getInstance().setSportMode(0);
                setResult(3);
                finish();
                startActivityForResult(intent, 2000);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_layout1:
                // Each age-group branch sets all three images from the boy or girl drawable set
                // chosen by sex, plus all three label colours, so only the tapped group looks
                // selected.
                if (this.sex == 0) {
                    image1.setBackgroundResource(R.drawable.teenagers_select2);
                    image2.setBackgroundResource(R.drawable.youth_select1);
                    image3.setBackgroundResource(R.drawable.elderly_unselected1);
                } else {
                    image1.setBackgroundResource(R.drawable.women_teenagers_select2);
                    image2.setBackgroundResource(R.drawable.women_youth_unselected1);
                    image3.setBackgroundResource(R.drawable.women_elderly_unselected1);
                }
                text1.setTextColor(getResources().getColor(R.color.red));
                text2.setTextColor(getResources().getColor(R.color.text_frist2));
                text3.setTextColor(getResources().getColor(R.color.text_frist2));
                age = 20;
                break;
            case R.id.linear_layout2:
                if (this.sex == 0) {
                    image1.setBackgroundResource(R.drawable.teenagers_unselected1);
                    image2.setBackgroundResource(R.drawable.youth_select2);
                    image3.setBackgroundResource(R.drawable.elderly_unselected1);
                } else {
                    image1.setBackgroundResource(R.drawable.women_teenagers_unselected1);
                    image2.setBackgroundResource(R.drawable.women_youth_select2);
                    image3.setBackgroundResource(R.drawable.women_elderly_unselected1);
                }
                age = 40;
                text1.setTextColor(getResources().getColor(R.color.text_frist2));
                text2.setTextColor(getResources().getColor(R.color.red));
                text3.setTextColor(getResources().getColor(R.color.text_frist2));

                break;
            case R.id.linear_layout3:
                if (this.sex == 0) {
                    image1.setBackgroundResource(R.drawable.teenagers_unselected1);
                    image2.setBackgroundResource(R.drawable.youth_select1);
                    image3.setBackgroundResource(R.drawable.elderly_select2);
                }else {
                    image1.setBackgroundResource(R.drawable.women_teenagers_unselected1);
                    image2.setBackgroundResource(R.drawable.women_youth_unselected1);
                    image3.setBackgroundResource(R.drawable.women_elderly_select2);
                }
                text1.setTextColor(getResources().getColor(R.color.text_frist2));
                text2.setTextColor(getResources().getColor(R.color.text_frist2));
                text3.setTextColor(getResources().getColor(R.color.red));

                age = 60;
                break;
            case R.id.last_btn:
                setResult(0);
                finish();
                break;
            case R.id.next_btn:
                // The birth date is the current calendar year minus the age group, fixed at
                // January 1. With age 40, the year is the current one less 40, followed by -01-01.
                int bornYear = Calendar.getInstance().get(Calendar.YEAR) - age;
                birthYear = bornYear + "-01-01";
                Log.d("liu", "weight=" + weight + "age=" + age + "height=" + height + "yearString=" + birthYear);

                // connect(this, true) is chained straight into sendFullRequest, so the request is
                // sent from this click. Fields the wizard does not collect are passed as empty
                // strings or null, and numbers go as decimal strings.
                XmppManager.getInstance().connect(this, true).sendFullRequest("", "", "", weight + "", "", sex + "", height + "", birthYear, "", null, AppConfig.dataHolder.getValue(), "");
                break;
            default:
                break;
        }
    }

    private void initViews() {

        layout1 = (LinearLayout) this.findViewById(R.id.linear_layout1);
        layout2 = (LinearLayout) this.findViewById(R.id.linear_layout2);
        layout3 = (LinearLayout) this.findViewById(R.id.linear_layout3);
        lastButton = (Button) this.findViewById(R.id.last_btn);
        nextButton = (Button) this.findViewById(R.id.next_btn);

        text1 = (TextView) findViewById(R.id.textView1);
        text2 = (TextView) findViewById(R.id.textView2);
        text3 = (TextView) findViewById(R.id.textView3);

        image1 = (ImageView) findViewById(R.id.imageView1);
        image2 = (ImageView) findViewById(R.id.imageView2);
        image3 = (ImageView) findViewById(R.id.imageView3);

        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        layout3.setOnClickListener(this);
        lastButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // The initial highlight is the first age group, matching the default age of 20; the
        // drawable set follows sex, as in onClick.
        if (sex == 0)//boy
        {
            image1.setBackgroundResource(R.drawable.teenagers_select2);
            image2.setBackgroundResource(R.drawable.youth_select1);
            image3.setBackgroundResource(R.drawable.elderly_unselected1);

        } else {
            image1.setBackgroundResource(R.drawable.women_teenagers_select2);
            image2.setBackgroundResource(R.drawable.women_youth_unselected1);
            image3.setBackgroundResource(R.drawable.women_elderly_unselected1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results from the scale or main screen are not acted on here, and unlike the earlier
        // steps no code is forwarded.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
