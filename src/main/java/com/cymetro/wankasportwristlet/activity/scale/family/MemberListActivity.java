/*
 * Lists the current family's members and lets the user rename the family, add members, switch to
 * one, or delete one. The list is rebuilt from FamilyHelper on each resume and whenever an
 * ACTION_FAMILY_CHANGE or USER_SERVICE_DELETE_FAMILY_MEMBER broadcast arrives. The receiver lives
 * from onResume to onPause and feeds mHandler, whose callback is handleMessage, which matches
 * msg.what against the hash codes of those names and of "modifyFamily". Focus on the name field
 * switches the title bar between editing and browsing. Deletion goes through XMPP or a Hessian
 * call depending on the member type, then refetches the family.
 */
package com.cymetro.wankasportwristlet.activity.scale.family;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.XMPP.iq.UserServiceIQ;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.sql.greendao.GroupInfo;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.wankahessian.HessianThreadHelper;
import com.cymetro.wankasportwristlet.wankahessian.HessianUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberListActivity extends BaseActivity implements Handler.Callback, View.OnClickListener, MemberListAdapter.OnItemClickListener, MemberListAdapter.OnItemLongClickListener {
    private RecyclerView recyclerView;
    private MemberListAdapter adapter;
    /**
     * Refilled in place by refreshMembers and followed by notifyDataSetChanged; the positions
     * passed to the click callbacks index into this list.
     */
    private final List<FamilyMember> members = new ArrayList<>();
    private ActionBroadcastReceiver changeReceiver;
    private EditText nameEdit;
    private View memberView;
    private View backView;
    private InputMethodManager inputMethodManager;
    /**
     * Set by the last long press, then read by deleteSelectedMember and, later and asynchronously,
     * by refreshFamilyAfterDelete to choose whose weight records to remove.
     */
    private FamilyMember selectedMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_list);
        setTitleBgColor(getResources().getColor(R.color.red_scale));
        nameEdit = (EditText) findViewById(R.id.et_homename);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        backView = findViewById(R.id.back_black);
        memberView = findViewById(R.id.member_view);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        nameEdit.setText(FamilyHelper.getCurrentFamily().getName());
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Send and a hardware Enter key-down each submit the name; returning false
                // leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN))  {
                    Log.d("rd65", "aaa");
                    submitFamilyName();
                }
                return false;
            }
        });
        showRightImageButton();
        setRightImageBtnBg(R.drawable.add);
        setRigthBtnText(getString(R.string.wanka_59));

        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While editing, the title bar shows the text button used to submit and hides the
                // add and back image buttons, and backView is shown over the content.
                if(hasFocus) {
                    showRightBtn();
                    dismissRightImageButton();
                    dismissLeftImageButton();
                    backView.setVisibility(View.VISIBLE);
                    if (!inputMethodManager.isActive()) {
                        inputMethodManager.showSoftInput(nameEdit, 0);
                    }
                } else {
                    // Losing focus resets the field to the stored family name, so text that was
                    // never submitted is discarded.
                    nameEdit.setText(FamilyHelper.getCurrentFamily().getName());
                    dismisRightBtn();
                    showRightImageButton();
                    showLeftImageButton();
                    backView.setVisibility(View.GONE);
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                    }
                }
            }
        };
        nameEdit.setOnFocusChangeListener(listener);
        // Calling the listener directly with false puts the title bar and keyboard in the browsing
        // state at start, since no focus event fires for the initial state.
        listener.onFocusChange(nameEdit, false);
        adapter = new MemberListAdapter(members);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        loadFamily();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode by clearing focus, which runs the focus listener; only a
        // press while not editing closes the screen.
        if (nameEdit.hasFocus()) {
            nameEdit.clearFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish so it applies to this close, including the
        // one made by onItemClick.
        super.finish();
        overridePendingTransition(R.anim.no_anim, R.anim.zoom_out);
    }

    /**
     * Resets the name field and rebuilds the list as the family's loaded members followed by the
     * default member, so 8 family members give 9 rows.
     */
    private void refreshMembers() {
        String preName = FamilyHelper.getCurrentFamily().getName();
        nameEdit.setText(preName);
        members.clear();
        members.addAll(FamilyHelper.loadMembers());
        members.add(MemberStore.getDefaultMember());

        adapter.notifyDataSetChanged();
        for(FamilyMember member : members) {
            if(MemberStore.unknownMemberName.equals(member.getSignature())) {
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up changes made in screens opened from this one, such as
        // AddMemberActivity, which the receiver misses while paused.
        refreshMembers();
        // A new receiver is created on every resume and unregistered in onPause, so broadcasts are
        // handled only while this screen is in front.
        registerFamilyReceiver();
    }

    @Override
    protected Handler createHandler() {
        // Messages sent to this handler are passed to handleMessage on this activity.
        return new Handler(this);
    }

    /**
     * A blank or whitespace-only name shows a toast and sends nothing. Otherwise the request
     * carries the family's current uid and signature, the new name and an empty icon, and the
     * "modifyFamily" tag matches the branch in handleMessage that processes the reply.
     */
    public void submitFamilyName() {
        try {
            String name = nameEdit.getText().toString().trim();
            if(TextUtils.isEmpty(name)) {
                Toast.makeText(this, getString(R.string.ninshujudebunengweikong), Toast.LENGTH_SHORT).show();
            } else {
                GroupInfo groupInfo = FamilyHelper.getCurrentFamily();
                JSONObject params = new JSONObject();
                params.put("username", App.getLoginUserId());
                params.put("uid", groupInfo.getUid());
                params.put("icon", "");
                params.put("name", name);
                params.put("signature", groupInfo.getSignature());
                new RequestTask().execute(params.toString(), null, "modifyFamily");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what is compared with String.hashCode of each name, so a sender must use the same
        // hash for the branch to match.
        if (msg.what == "ACTION_FAMILY_CHANGE".hashCode()) {
            refreshMembers();
        } else if (msg.what == "modifyFamily".hashCode()) {
            Log.d("rd65", msg.obj.toString());
            // "300", "500" and "time_out" count as failure and refocus the field so the user can
            // retry. Any other reply is parsed as the updated family JSON and saved, and a reply
            // that is not valid JSON is also reported as failure.
            if ("300".equals(msg.obj.toString()) || "500".equals(msg.obj.toString()) || "time_out".equals(msg.obj.toString())) {
                Toast.makeText(this, getString(R.string.gengxinjiatingmingshibai), Toast.LENGTH_SHORT).show();
                nameEdit.requestFocus();
            } else {
                try {
                    FamilyHelper.saveFamily(new GroupInfo(new JSONObject(msg.obj.toString())));
                    // Clearing focus after saving runs the focus listener, which now shows the
                    // newly saved name and restores the browsing buttons.
                    nameEdit.clearFocus();
                    Toast.makeText(this, getString(R.string.xiugaichenggong), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.gengxinjiatingmingshibai), Toast.LENGTH_SHORT).show();
                    nameEdit.requestFocus();
                }
            }
        } else if (msg.what == "USER_SERVICE_DELETE_FAMILY_MEMBER".hashCode()) {
            msg.obj.toString();
            // The family is refetched and the deleted member's weights are removed using
            // selectedMember.
            refreshFamilyAfterDelete();
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    private void registerFamilyReceiver() {
        IntentFilter filter = new IntentFilter("ACTION_FAMILY_CHANGE");
        filter.addAction("USER_SERVICE_DELETE_FAMILY_MEMBER");
        changeReceiver = new ActionBroadcastReceiver(mHandler);
        registerReceiver(changeReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(changeReceiver);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onRightBtnClick() {
        super.onRightBtnClick();
        // The text button is shown only while editing, where it does the same as the keyboard's
        // Done.
        submitFamilyName();
    }

    @Override
    protected void onRightImageBtnClick() {
        // The limit is 9 because the list always has the default member on top of the family
        // members, matching the 8-member check in AddMemberFragment.
        if (members.size() < 9) {
            startActivity(new Intent(this,AddMemberActivity.class));
        } else {
            ToastHelper.showReplacingToast(R.string.family_member_over_8_no_can_add);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        FamilyMember familyMember = members.get(position);
        LogHelper.pp(familyMember);
        // Switches to the tapped member, including the default member in the last row, then closes
        // the list.
        MemberStore.switchMember(familyMember.getUserType(),familyMember.getUserId(),true);

        finish();
    }

    private void loadFamily() {
        // Only the failure path is overridden here and shows a toast; success is handled by
        // CallbackGetFamily itself.
        HessianThreadHelper.run(new HessianThreadHelper.CallbackGetFamily(){
            @Override
            public boolean onFail(HessianThreadHelper.Callback callback, String exception) {
                super.onFail(callback, exception);
                ToastHelper.showToast(getResources().getString(R.string.do_not_get_member_info));
                return true;
            }

        });

    }

    @Override
    public void onItemLongClick(View view, int position) {
        // The member is remembered before the dialog opens, and only the positive button goes on
        // to delete it.
        selectedMember = members.get(position);
        DialogHelper.buildDialog(this  ,null
                ,getString(R.string.sure_delete_user,selectedMember.getNick())
                ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            deleteSelectedMember();
                        }
                    }
                }
                ,new String[]{getString(R.string.delete),getString(R.string.cancel)}).show();

    }

    private void deleteSelectedMember() {
        try {
            // 用户类型0通过XMPP删除，类型1通过服务器接口删除
            if(selectedMember.getUserType() == 0) {
                // This path shows no loading, and refreshFamilyAfterDelete runs for it only when a
                // USER_SERVICE_DELETE_FAMILY_MEMBER broadcast reaches handleMessage.
                UserServiceIQ request = new UserServiceIQ(31
                        , selectedMember.getFamilyId() + "", selectedMember.getUserId() + "");
                XmppManager.getInstance().connect(this).sendPacket(request);
            } else if(selectedMember.getUserType() == 1) {
                // Other user types fall through and delete nothing. The loading shown here is
                // dismissed in refreshFamilyAfterDelete, on a result other than "1", or in onFail.
                showLoading();
                // Declared final because it is read inside the anonymous callback's method().
                final JSONObject params = new JSONObject();
                params.put("username", App.getLoginUserId());
                params.put("user_id", selectedMember.getUserId());
                params.put("family_id", selectedMember.getFamilyId());

                HessianThreadHelper.run(new HessianThreadHelper.Callback(){
                    @Override
                    public String method() {
                        LogHelper.pp(params.toString());
                        return HessianUtil.getUService().deleteNwkUserFromFamily(params.toString());
                    }
                    @Override
                    public void onSuccess(HessianThreadHelper.Callback callback, String result) {
                        // Only the result "1" counts as a deletion; any other result just
                        // dismisses the loading and leaves the list unchanged.
                        if("1".equals(result)) {
                            refreshFamilyAfterDelete();
                        } else {
                            dismisLoading();
                        }
                    }

                    @Override
                    public boolean onFail(HessianThreadHelper.Callback callback, String exception) {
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
     * Refetches the family through CallbackGetFamily's shared success handling, then deletes the
     * removed member's local weight records by selectedMember's type and id.
     */
    private void refreshFamilyAfterDelete() {
        HessianThreadHelper.run(new HessianThreadHelper.CallbackGetFamily() {

            @Override
            public void onSuccess(HessianThreadHelper.Callback callback, String result) throws JSONException {
                super.onSuccess(callback, result);
                // Weights are removed only after a successful refetch; on failure the loading is
                // dismissed and the local weights are kept.
                WeightDao.deleteByUser(selectedMember.getUserType(), selectedMember.getUserId());
                dismisLoading();
            }

            @Override
            public boolean onFail(HessianThreadHelper.Callback callback, String exception) {
                dismisLoading();
                return false;
            }
        });
    }
}
