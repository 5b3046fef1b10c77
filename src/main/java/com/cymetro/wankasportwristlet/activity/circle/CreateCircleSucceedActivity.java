/*
 * Last screen of circle creation: it shows the new circle's image and type label and lets the user
 * open the circle settings, invite friends or share. Sharing crops a snapshot of part of the
 * layout to an image file and opens a share dialog. Depending on App.isChinaRegion(), the image is
 * either shared directly or uploaded first, in which case the handler from createHandler shares
 * the link the server returns. The waiting dialog is shown for the upload and dismissed when its
 * reply is handled.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.CircleImageView;
import com.cymetro.wankasportwristlet.view.ViewSizeHelper;

import org.json.JSONObject;

public class CreateCircleSucceedActivity extends BaseActivity implements
		OnClickListener {

	private CircleImageView circleImageView;
	private TextView circleTypeTv;
	private LinearLayout nextLayout, inviteFriendLayout;
	private ShareDialog shareDialog;
	/**
	 * imagePath, groupId and circleName come from the starting intent; shareImagePath is written
	 * by each shareCircle call and read by the share listener and uploadSharePhoto.
	 */
	private String imagePath, circleName, groupId, shareImagePath;
	private int circleType;
	private WaitingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_circle_succeed);
		loadingDialog = new WaitingDialog(this, false,
				getString(R.string.wanka_138), null);

		imagePath = getIntent().getStringExtra("imgFile");
		groupId = getIntent().getStringExtra("groupid");
		circleName = getIntent().getStringExtra("circleName");
		// Defaults to 1 here, unlike the type step, which defaults to 0.
		circleType = getIntent().getIntExtra("circleType", 1);
		initViews();
		needShowLoading = false;
	}

	private void initViews() {
		setTitle(getResources().getString(R.string.circle_create_succeed));
		nextLayout = (LinearLayout) findViewById(R.id.create_next_layout);

        inviteFriendLayout = (LinearLayout) findViewById(R.id.invite_friend_layout);

		nextLayout.setOnClickListener(this);
        inviteFriendLayout.setOnClickListener(this);
		circleImageView = (CircleImageView) findViewById(R.id.imageView);
		circleImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		circleTypeTv = (TextView) findViewById(R.id.circle_type_tv);
		// Values other than 0, 1 or 2 leave the label as the layout set it.
		switch (circleType) {
		case 0:
			circleTypeTv.setText(getResources().getString(
					R.string.hu_wai_yun_dong));
			break;
		case 1:
			circleTypeTv.setText(getResources().getString(
                    R.string.xing_qu_yun_dong));
			break;
		case 2:
			circleTypeTv.setText(getResources().getString(
					R.string.tong_cheng_yun_dong));
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_next_layout:
			Intent intent = new Intent(this, ModifyCircleInfoActivity.class);
            // The circle is loaded from the local store by the id passed in.
            intent.putExtra("circle", CircleHelper.loadGroup(groupId));
			startActivity(intent);
			break;
        case R.id.invite_friend_layout:
            Intent intent1 = new Intent(this, AddFriendsActivity.class);
            intent1.putExtra("groupid", groupId);
            intent1.putExtra("title", circleName);
            intent1.putExtra("nickname", App.getInstance().getUserInfo().getNick());
            intent1.putExtra("contacts", UserRelationStore.loadFriendList());
            startActivity(intent1);
            break;
		case R.id.share_circle:
			shareCircle();
			break;
		default:
			break;
		}
	}

	private void shareCircle() {
		if (!ShareDialog.isExternalStorageMounted()) {
			Toast.makeText(this, R.string.not_sd_card, Toast.LENGTH_SHORT).show();
		} else {
			View clipView = ViewUtils.findView(this, R.id.clip_view);
			View clipView1 = ViewUtils.findView(this, R.id.line);

			// The drawing cache has to be enabled before getDrawingCache can return the view's
			// rendered bitmap.
			clipView.setDrawingCacheEnabled(true);
			Bitmap cache = clipView.getDrawingCache();
	
			// capture only the part of the view above the divider line
			int[] offsets = ViewSizeHelper.getRelativeOffset(clipView, clipView1);
			int w = clipView.getWidth();
			int h = offsets[1];
	
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Rect src = new Rect(0, 0, w, h);
			// Source and destination are the same rectangle, so pixels are copied without scaling.
			Rect dst = src;
			canvas.drawBitmap(cache, src, dst, new Paint());
	
			shareImagePath = ImageUtils.compressToPath(bitmap);
			// The dialog and its listener are created once and reused on later shares; the
			// listener reads shareImagePath at click time, so it uses the latest snapshot.
			if (shareDialog == null) {
				shareDialog = new ShareDialog(this);
				shareDialog.setShareListener(new ShareDialog.OnShareClickListener() {

					@Override
					public void onShare() {
						// When this returns true, the local image is shared with an empty link;
						// otherwise the image is uploaded and sharing waits for the server's link
						// in the handler.
						if (App.isChinaRegion()) {
							String circleTypeName;
							if (circleType == 0) {
								circleTypeName = getString(R.string.wanka_222);
							} else {
								if (circleType == 1) {
									circleTypeName = getString(R.string.wanka_223);
								} else {
									circleTypeName = getString(R.string.wanka_224);
								}
							}
							String content = getString(R.string.wanka_225,circleTypeName);
							shareDialog.shareContent(content, "", shareImagePath);
						}else{
								uploadSharePhoto();
						}
						shareDialog.cancel();
					}
				});

			}
			shareDialog.show();
	
			// The cropped bitmap has already been copied, so dropping the cache here does not
			// affect the saved image.
			clipView.setDrawingCacheEnabled(false);
			System.gc();
	
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void uploadSharePhoto() {
		JSONObject jsonObject = new JSONObject();
		loadingDialog.show();
		try {
			// Fixed request fields: type 4, a .jpg suffix, an empty slogan and a user count of 1,
			// sent with the user's and the circle's names.
			jsonObject.put("type", 4);
			jsonObject.put("suffix", ".jpg");
			jsonObject.put("nickname", App.getInstance().getUserInfo().getNick());
			jsonObject.put("username", App.getLoginUserId());
			jsonObject.put("name", circleName);
			jsonObject.put("slogan", "");
			jsonObject.put("userCount", 1);
			// The image is converted to PNG bytes before execute is called, so recycling the
			// bitmap afterwards leaves the request's byte data intact.
			Bitmap bitmap = BitmapFactory.decodeFile(shareImagePath);
			new RequestTask().execute(jsonObject.toString(),
					BitmapUtils.toPngBytes(bitmap), "uploadSharePhotoByte");
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == "uploadSharePhotoByte".hashCode()) {
					// A reply is handled only while the waiting dialog is showing, so each
					// upload's reply is acted on once and a later one is ignored.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
						Log.d("liu", msg.toString());
						// A null reply, "500", or text without "http" (an http: or https: link) shows the timeout toast. A
						// literal "time_out" only dismisses the dialog.
						if (msg.obj == null) {
							Toast.makeText(CreateCircleSucceedActivity.this, R.string.time_out,
									Toast.LENGTH_SHORT).show();
						} else if (msg.obj.toString()
								.equals( "500")) {
							Toast.makeText(CreateCircleSucceedActivity.this, R.string.time_out,
									Toast.LENGTH_SHORT).show();
						} else if (!msg.obj.toString().equals(
								"time_out")) {

							// Only a reply containing "http" (an http: or https: link) is accepted, and it is used as the
							// share link.
							if (msg.obj.toString().indexOf("http") == -1) {
								Toast.makeText(CreateCircleSucceedActivity.this, R.string.time_out,
										Toast.LENGTH_SHORT).show();
								return;
							}
							shareDialog.cancel();
							Log.i("liu", msg.toString());
							String circleTypeName;
							// Types 0 and 1 get their own names; any other value falls back to
							// wanka_224, as in the share listener.
							if (circleType == 0) {
								circleTypeName = getString(R.string.wanka_222);
							} else {
								if (circleType == 1) {
									circleTypeName = getString(R.string.wanka_223);
								} else {
									circleTypeName = getString(R.string.wanka_224);
								}
							}
							String content = getString(R.string.wanka_225,circleTypeName);
							// The server's reply text is used as the share link, together with the
							// local image.
							shareDialog.shareContent(content, msg.obj.toString(),
									shareImagePath);
						}
					}
				} 
			}
		};
	}
}
