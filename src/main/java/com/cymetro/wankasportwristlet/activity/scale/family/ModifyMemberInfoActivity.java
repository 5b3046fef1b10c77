/*
 * Edits an existing family member or creates a new one, then saves it on the device or on the
 * server depending on the member. onCreate picks the member: the stored current member when the
 * "isModify" extra is true or absent, otherwise a new record member with default values. initViews
 * then copies its fields into the form. Height, weight and birthday live as view tags, which the
 * picker callbacks rewrite and saveMember reads back. Deleting goes either through an XMPP packet,
 * whose answer arrives as a broadcast routed to handleMessage, or through a direct service call;
 * both end in reloadFamily, which refreshes the family, drops local weight records and closes the
 * screen.
 */
package com.cymetro.wankasportwristlet.activity.scale.family;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.base.GetImgFragment;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.DatePickerFragment;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.HeightOrWeightFragment;
import com.cymetro.wankasportwristlet.activity.circle.userinfo.ImageSourceFragment;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.sql.greendao.GroupInfo;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.FileUtils;
import com.cymetro.wankasportwristlet.util.ImageLoaderHelper;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.wankahessian.HessianThreadHelper;
import com.cymetro.wankasportwristlet.wankahessian.HessianUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家庭成员信息修改
 */
public class ModifyMemberInfoActivity extends BaseActivity implements
        Handler.Callback, View.OnClickListener, GetImgFragment.OnImageSelectedListener,
        DatePickerFragment.OnDateSelectedListener, HeightOrWeightFragment.OnValueSelectedListener,
        ImageSourceFragment.OnSourceSelectListener {

    /**
     * True when editing the member from MemberStore, false when creating one; it picks the title,
     * the delete button's visibility and which service call saveMember makes.
     */
    private boolean isModify;
    /**
     * 需要修改或者添加的成员记录
     */
    private FamilyMember member;
    ImageView headImage;
    EditText nicknameEdit;
    TextView genderView;
    TextView heightView;
    TextView ageView;
    TextView weightView;
    View saveButton;
    private View deleteButton;
    /**
     * Used by onClick to hide the keyboard before acting on any tap.
     */
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_member_info);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // A missing extra counts as editing.
        isModify = getIntent().getBooleanExtra("isModify", true);

        setTitleBgColor(getResources().getColor(R.color.red_scale));
        setLiftImageBtnBg(R.drawable.btn_close);
        setRightImageBtnBg(R.drawable.btn_save);
        showRightImageButton();

        if (isModify) {
            member = MemberStore.getCurrentMember();
        } else {
            // A new member is a record member under the logged-in user and the current family,
            // starting with the values the form then shows: height 170, the fixed birthday and
            // weight 50.
            member = new FamilyMember.RecordMember(App.getLoginUserId(), FamilyHelper
                    .getCurrentFamily().getUid(), -1, "", 0, 170, "1991-11-24",
                    50, 0, 0, "", "");
        }

        // 初始化标题 初始化视图
        initViews();
        // Registered here and unregistered in onDestroy, so delete answers are heard for the
        // activity's whole life.
        registerDeleteReceiver();
    }

    private void initViews() {
        setTitle(isModify ? getResources().getString(R.string.modify_member_info)
                : getResources().getString(R.string.create_member));

        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        genderView = (TextView) findViewById(R.id.et_xingbie);
        heightView = (TextView) findViewById(R.id.et_height);
        ageView = (TextView) findViewById(R.id.et_age);
        weightView = (TextView) findViewById(R.id.et_weight);

        headImage = (ImageView) findViewById(R.id.iv_head);
        saveButton = findViewById(R.id.btn_save);
        deleteButton = findViewById(R.id.btn_delete);

        // A visitor's nickname cannot be edited, so the field is locked for them.
        nicknameEdit.setEnabled(!member.isVisitor());
        nicknameEdit.setText(member.getNick());
        // Gender 0 shows the boy label and any other value shows the girl label; saveMember turns
        // the label back into 0 or 1.
        genderView.setText(member.getGender() == 0 ? R.string.boy : R.string.girl);
        setHeight(member.getHeight());
        setAge(member.getBirthday());
        // The avatar is loaded from getIcon(), while the text field shows getNick().
        ImageLoaderHelper.displayImageAllowingFile(member.getIcon(), headImage);
        setWeight(member.getWeight());

        // Delete is offered only when editing a member who is neither a visitor nor the current
        // user.
        deleteButton.setVisibility(!isModify || member.isVisitor() || member.isCurrentUser() ? View.GONE
                : View.VISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_anim, R.anim.zoom_out);
    }

    @Override
    protected void onRightImageBtnClick() {
        // The title bar's save icon takes the same path as the save button.
        onClick(saveButton);
    }

    @Override
    public void onClick(View v) {
        try {
            // Hiding the keyboard first keeps it from covering the picker dialogs and ends editing
            // before the nickname is read.
            if (inputMethodManager.isActive(nicknameEdit)) {
                nicknameEdit.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
            }

            switch (v.getId()) {

                case R.id.iv_head:// 设置成员头像
                case R.id.tv_head_edit:
                    // The picked file comes back through onImageSelected.
                    GetImgFragment.show2(this, true);
                    break;

                case R.id.iv_save:
                case R.id.btn_save:
                    saveMember();
                    break;

                case R.id.iv_close:
                    onBackPressed();
                    break;

                case R.id.ll_xingbie:
                    // The gender choice comes back as 0 or 1 through onSourceSelected.
                    ImageSourceFragment.show(this, true);
                    break;

                case R.id.ll_age:
                    // Passes the stored birthday string as the picker's starting value.
                    DatePickerFragment.show(this, getAgeText(), 1);
                    break;

                case R.id.ll_height:
                    // Height is offered from 100 to 250 with no decimals, so a tag of 170.0 is
                    // passed as "170"; the choice returns through onValueSelected with type 0.
                    HeightOrWeightFragment.showHeight(this, 100, 250,
                            String.format("%1$.0f", getHeightValue()));
                    break;

                case R.id.ll_weight:
                    // Weight is offered from 1 to 200 with one decimal, so 50.0 is passed as
                    // "50.0"; the choice returns with type 1.
                    HeightOrWeightFragment.showDecimal(this, 1, 200,
                            String.format("%1$.1f", getWeightValue()));
                    break;

                case R.id.btn_delete:
                    DialogHelper.buildDialog(this, getResources().getString(R.string.delete_member),
                            getResources().getString(R.string.is_delete_member),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {

                                        // After deleteMember the positive case falls into the
                                        // negative one, which only breaks, so beyond that call
                                        // both buttons just close the dialog.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            deleteMember();

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // 直接关闭这个对话框就好了
                                            break;
                                    }
                                }
                            },
                            new String[]{getResources().getString(R.string.wanka_205),
                                    getResources().getString(R.string.MainActivity_quXiao)}).show();
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 删除成员
     */
    private void deleteMember() {
        try {
            // Type 0 members are removed over XMPP and the answer arrives later as a broadcast;
            // type 1 members are removed by a direct service call whose result is checked below.
            if (member.getUserType() == 0) {
                UserServiceIQ iq = new UserServiceIQ(
                        31, member.getFamilyId() + "",
                        member.getUserId() + "");
                // handleMessage picks up the reply to this packet once the delete broadcast
                // arrives.
                XmppManager.getInstance().connect(this).sendPacket(iq);
            } else if (member.getUserType() == 1) {
                showLoading();
                final JSONObject params = new JSONObject();
                params.put("username", App.getLoginUserId());
                params.put("user_id", member.getUserId());
                params.put("family_id", member.getFamilyId());

                HessianThreadHelper.run(new HessianThreadHelper.Callback() {

                    @Override
                    public String method() {
                        LogHelper.pp(params.toString());
                        return HessianUtil.getUService().deleteNwkUserFromFamily(params.toString());
                    }

                    @Override
                    public void onSuccess(HessianThreadHelper.Callback callback, String result) {
                        // Only a result of "1" counts as a completed delete and starts
                        // reloadFamily.
                        if ("1".equals(result)) {
                            // 删除成功
                            reloadFamily();
                        }
                    }

                    @Override
                    public boolean onFail(HessianThreadHelper.Callback callback, String result) {
                        dismisLoading();

                        return false;
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads and checks the form, writes it into member, then picks one of three saves: a
     * device-only save for an edited visitor, a modify call for any other edited member, or an add
     * call for a new member.
     */
    private void saveMember() throws JSONException {
        String name;
        float height;
        String birth;
        float weight;
        int genderNum;

        // Any failure while reading the form, such as a tag that is not the expected type, ends
        // with the generic toast and leaves member untouched.
        try {
            name = nicknameEdit.getText().toString().trim();
            height = getHeightValue();
            birth = getAgeText();
            weight = getWeightValue();
            // Gender is read back from the label text, so it depends on the same strings that
            // initViews and onSourceSelected set.
            genderNum = getString(R.string.boy).equals(genderView.getText().toString()) ? 0 : 1;

            if (TextUtils.isEmpty(name)) {
                ToastHelper.showToast(getResources().getString(R.string.input_nick));
                return;
            } else {
                // Only non-visitors are barred from taking the visitor name, in either language.
                if (!member.isVisitor()) {
                    // 修改备注的时候不能使用访客两个字
                    if (name.equals(getString(R.string.visitor_zh)) ||
                            name.equals(getString(R.string.visitor_en))) {
                        ToastHelper.showToast(R.string.nick_name_cannt_visitor);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            ToastHelper.showToast(R.string.wanka_136);

            return;
        }

        // Fields are written to member only after every check has passed.
        member.setNick(name);
        member.setHeight(height);
        member.setBirthday(birth);
        member.setWeight(weight);
        member.setGender(genderNum);

        showLoading();
        final JSONObject request = new JSONObject();
        JSONObject user_detail = member.toJson();
        // user_detail is stored as a string, not as a nested object.
        request.put("user_detail", user_detail.toString());
        request.put("username", App.getLoginUserId());
        request.put("family_id", member.getFamilyId());

        if (isModify) {
            // A visitor is saved only on this device: a newly picked avatar becomes a file URI
            // string, and the family-change broadcast is sent after the save.
            if (member.isVisitor()) {
                if (headFile != null) {
                    member.setIcon(Uri.fromFile(headFile).toString());
                }
                MemberStore.saveMember(member);
                sendBroadcast(new Intent("ACTION_FAMILY_CHANGE"));
                finish();
            } else {
                // With no new image, the current icon is put into user_detail, and the request
                // entry is written again because the earlier put stored a string made before this
                // change.
                if (headFile == null) {
                    user_detail.put("icon", member.getIcon());
                    request.put("user_detail", user_detail.toString());
                }

                HessianThreadHelper.run(new HessianThreadHelper.Callback() {

                    @Override
                    public String method() {
                        LogHelper.pp(request.toString());
                        // The picked image file is read and sent along with the request.
                        return HessianUtil.getUService().modifyUserInFamily(request.toString(),
                                FileUtils.readFileBytes(headFile));
                    }

                    @Override
                    public void onSuccess(HessianThreadHelper.Callback callback, String result) throws JSONException {
                        // The answer holds family_info and user_info; the uid of the family parsed
                        // from family_info is attached to the rebuilt member.
                        JSONObject date = new JSONObject(result);
                        GroupInfo family = new GroupInfo(date.getJSONObject("family_info"));
                        FamilyMember member = null;
                        // The edited member's type decides how user_info is parsed: 0 as a profile
                        // member, 1 as a record member.
                        if (ModifyMemberInfoActivity.this.member.getUserType() == 0) {
                            member = new FamilyMember.ProfileMember(date.getJSONObject("user_info"),
                                    family.getUid());

                        } else if (ModifyMemberInfoActivity.this.member.getUserType() == 1) {
                            member = new FamilyMember.RecordMember(date.getJSONObject("user_info"),
                                    family.getUid());
                        }

                        // The server's copies replace the local member and family before the
                        // screen closes.
                        MemberStore.saveMember(member);
                        FamilyHelper.saveFamily(family);
                        dismisLoading();
                        ModifyMemberInfoActivity.this.finish();
                    }

                    @Override
                    public boolean onFail(HessianThreadHelper.Callback callback, String result) {
                        dismisLoading();

                        return false;
                    }

                });
            }
        } else {
            HessianThreadHelper.run(new HessianThreadHelper.Callback() {

                @Override
                public String method() {
                    LogHelper.pp(request.toString());
                    return HessianUtil.getUService().addNwkUserToFamily(request.toString(),
                            FileUtils.readFileBytes(headFile));
                }

                @Override
                public void onSuccess(HessianThreadHelper.Callback callback, String result) throws JSONException {
                    // A result of "5" is not JSON; it shows its own message and then goes through
                    // onFail to hide the loading indicator.
                    if ("5".equals(result)) {
                        ToastHelper.showToast(R.string.add_failed_member_pass_8);
                        onFail(callback, result);
                        return;
                    }
                    JSONObject date = new JSONObject(result);
                    GroupInfo family = new GroupInfo(date.getJSONObject(
                            "family_info"));
                    // A new member always comes back as a record member under nwk_user.
                    FamilyMember.RecordMember member = new FamilyMember.RecordMember(date.getJSONObject(
                            "nwk_user"), family.getUid());
                    MemberStore.saveMember(member);
                    FamilyHelper.saveFamily(family);
                    dismisLoading();
                    ModifyMemberInfoActivity.this.finish();
                }

                @Override
                public boolean onFail(HessianThreadHelper.Callback callback, String result) {
                    dismisLoading();

                    return false;
                }

            });
        }
    }

    /**
     * Null until an image is picked in onImageSelected; saveMember uses it to choose between
     * sending the current icon and sending new image bytes.
     */
    private File headFile;

    @Override
    public void onImageSelected(File file) {
        // The preview shows the chosen file at once, before any save.
        headImage.setImageURI(Uri.fromFile(file));
        headFile = file;
    }

    @Override
    protected Handler createHandler() {
        // Messages on this handler are delivered to handleMessage on this activity.
        return new Handler(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only messages whose what equals the hash code of the delete action string are handled,
        // the same action that registerDeleteReceiver listens for.
        if (msg.what == "USER_SERVICE_DELETE_FAMILY_MEMBER".hashCode()) {
            msg.obj.toString();
            reloadFamily();
        }

        return false;
    }


    /**
     * Runs after a confirmed delete on either path.
     */
    private void reloadFamily() {
        HessianThreadHelper.run(new HessianThreadHelper.CallbackGetFamily() {

            @Override
            public void onSuccess(HessianThreadHelper.Callback callback, String result)
                    throws JSONException {
                // The base callback handles the result first; the local weight records are removed
                // only after that.
                super.onSuccess(callback, result);
                // 删除本地该用户的称重记录
                WeightDao.deleteByUser(member.getUserType(), member.getUserId());

                dismisLoading();
                ModifyMemberInfoActivity.this.finish();
            }

            @Override
            public boolean onFail(HessianThreadHelper.Callback callback, String result) {
                dismisLoading();
                return false;
            }

        });
    }

    private ActionBroadcastReceiver receiver;

    private void registerDeleteReceiver() {
        IntentFilter filter = new IntentFilter();
        // The receiver is given the activity's mHandler, which carries delete answers to
        // handleMessage.
        receiver = new ActionBroadcastReceiver(mHandler);
        filter.addAction("USER_SERVICE_DELETE_FAMILY_MEMBER");

        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerDeleteReceiver, called in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public void onValueSelected(String value, int type) {
        // Type 0 is height and type 1 is weight, matching the two pickers opened in onClick; other
        // types are ignored.
        if (type == 0) {
            setHeight(Float.parseFloat(value));
        } else if (1 == type) {
            setWeight(Float.parseFloat(value));
        }
    }

    @Override
    public void onDateSelected(String date) {
        // Only the text before the first "dafecd" is kept as the birthday; if that text is absent,
        // the whole string is used.
        setAge(date.split("dafecd")[0]);
    }

    @Override
    public void onSourceSelected(int result) {
        // 0 means boy and any other value means girl, the same mapping initViews uses.
        genderView.setText(result == 0 ? R.string.boy : R.string.girl);
    }

    private void setAge(String value) {
        // The shown age is the number of whole years since the birthday string, while the string
        // itself stays in the tag for saving and for the picker.
        int age = DateUtils.yearsBetween(value);
        ageView.setText(getString(R.string.xx_year, age));
        ageView.setTag(value);
    }

    private String getAgeText() {
        return ageView.getTag().toString().trim();
    }

    private void setHeight(float value) {
        heightView.setText(getString(R.string.xx_cm, value));
        // The value is boxed to Float here, and getHeightValue casts it back; a tag of any other
        // type would fail there.
        heightView.setTag(value);
    }

    private float getHeightValue() {
        return (Float) heightView.getTag();
    }

    private void setWeight(float value) {
        weightView.setText(getString(R.string.xx_kg, value));
        // Boxed the same way as in setHeight; getWeightValue reads it back as a Float.
        weightView.setTag(value);
    }

    private float getWeightValue() {
        return (Float) weightView.getTag();
    }

}
