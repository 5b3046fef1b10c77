/*
 * Lets the user pick an avatar for a new circle and then requests the circle's creation. onCreate
 * writes the default group image to a file named "sign" in AppConfig.imageDir, so a path exists
 * even if no picture is chosen; a picture picked through GetImgFragment replaces imagePath. The
 * confirm button sends the name, type, login user id and path through XmppManager.sendLogin and
 * shows a loading dialog. The reply arrives as an ACTION_INTENT_CREATE_GROUP broadcast to handler,
 * which opens the success screen and finishes.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.base.GetImgFragment;
import com.cymetro.common.ui.LoadingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.XmppManager;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.view.CircleImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建圈子，设置头像
 */
public class CreateCircleForHeadPortraitActivity extends BaseActivity implements View.OnClickListener, GetImgFragment.OnImageSelectedListener {
    private LinearLayout nextLayout;
    private CircleImageView headImage;
    private String imagePath;
    /**
     * Read from the intent, defaulting to 1 when absent. It is passed unchanged to the creation
     * request and the success screen.
     */
    private int circleType;
    private String circleName;
    LoadingDialog loadingDialog;
    private File imageFile;
    /**
     * Tells onRightImageBtnClick whether imagePath came from the picker or must be taken from the
     * default file written in onCreate.
     */
    private boolean hasCustomImage = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_circle_headportrait);
        loadingDialog = new LoadingDialog(this);
        circleType = getIntent().getIntExtra("circleType", 1);
        circleName = getIntent().getStringExtra("circleName");
        initViews();
        try {
            // A write failure is only printed. imageFile is assigned before the write, so the
            // confirm step can still read its path.
            saveBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_head_group), "sign");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        setTitle(getResources().getString(R.string.circle_shezhi_touxiang));
        showRightImageButton();
        setRightImageBtnBg(R.drawable.ok_r);
        nextLayout = (LinearLayout) findViewById(R.id.create_next_layout);
        headImage = (CircleImageView) findViewById(R.id.imageView);
        nextLayout.setOnClickListener(this);
        headImage.setOnClickListener(this);
    }

    @Override
    protected void onRightImageBtnClick() {
        super.onRightImageBtnClick();
        // 创建
        if (!hasCustomImage) {
            imagePath = imageFile.getPath();
            Log.d("dev", "imgFile=" + imagePath);
        }
        XmppManager
                .getInstance()
                .sendLogin(circleName,
                        circleType, App.getLoginUserId(), imagePath);

        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(this);
        }
        // handler dismisses this dialog when any reply arrives.
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The avatar and the next row both open the same picker.
            case R.id.imageView:
                GetImgFragment.show2(CreateCircleForHeadPortraitActivity.this, true);
                break;
            case R.id.create_next_layout:
                GetImgFragment.show2(CreateCircleForHeadPortraitActivity.this, true);
                break;
        }
    }

    @Override
    public void onImageSelected(File imgFile) {
        imagePath = imgFile.getPath();
        headImage.setImageBitmap(BitmapFactory.decodeFile(imgFile.getPath()));
        hasCustomImage = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerCreateReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerCreateReceiver in onResume; each resume registers a fresh receiver,
        // which this call removes.
        unregisterReceiver(receiver);
    }
    /**
     * Writes the bitmap as JPEG at quality 80 to bitName inside AppConfig.imageDir, replacing any
     * existing file, and keeps the result in imageFile. mkdir runs on the parent of the missing
     * directory and then on imageFile's parent, which is the directory itself, so each call
     * creates at most one level. The stream is closed in finally even when compress throws.
     */
    public void saveBitmap(Bitmap bitmap,String bitName) throws IOException {
        File file=new File(AppConfig.imageDir);
        if(!file.exists()){
            file.getParentFile().mkdir();
        }
        imageFile=new File(file,bitName);
        if(imageFile.exists()){
            imageFile.delete();
            imageFile.getParentFile().mkdir();
        }else{
            imageFile.getParentFile().mkdir();
        }
        BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(imageFile));
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } finally {
            bos.close();
        }
        Log.d("dev",imageFile.getPath());
    }

    ActionBroadcastReceiver receiver;

    private void registerCreateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_INTENT_CREATE_GROUP");
        receiver = new ActionBroadcastReceiver(handler);
        registerReceiver(receiver, filter);
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The dialog is closed before any reply is examined, failures included.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // "100" and "300" are failure replies too, like 500.
            if (msg.what == 500 || "100".equals(msg.obj) || "300".equals(msg.obj)) {
                ToastHelper.showToast(R.string.ModifiPersonalDataActivity_serverAbnormal);
            } else if (msg.what == "ACTION_INTENT_CREATE_GROUP"
                    .hashCode()) {
                // On success, msg.obj is parsed as the group JSON to get the id. If parsing fails,
                // the success screen still opens, but without groupid.
                ToastHelper.showToast(R.string.circle_create_succeed);
                Log.d("dev","msg.obj.toString()");
                Intent intent = new Intent(CreateCircleForHeadPortraitActivity.this, CreateCircleSucceedActivity.class);
                try {
                    intent.putExtra("groupid", new GroupInfo(new JSONObject(msg.obj.toString())).getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Result 3 is set before finish so the calling screen receives it, and the success
                // screen is started after finishing.
                setResult(3);
                intent.putExtra("imgFile", imagePath);
                intent.putExtra("circleType", circleType);
                intent.putExtra("circleName", circleName);
                finish();
                startActivity(intent);

            }
        };
    };
}
