/*
 * Shows measurements awaiting a claim, grouped by day, and lets the user claim or delete them.
 * reloadData builds fresh grouped lists from flagged weight records on a background task. It then
 * swaps them into the lists the adapter shares, on the main thread. Tapping a row toggles its
 * check in edit mode; otherwise it opens MemberChooseDialog, whose choice comes back through
 * onMemberSelected to commit the record and start uploads. Reloads run on resume, on the body-fat
 * broadcast, after a claim or delete, and when leaving edit mode. The receiver is registered in
 * onResume and unregistered in onPause.
 */
package com.cymetro.wankasportwristlet.activity.scale.claim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.common.upload.UploadService;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ListUtil;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.view.pinnedheader.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

public class ClaimDataActivity extends BaseActivity implements View.OnClickListener,MemberChooseDialog.OnMemberSelectListener{

    private PinnedHeaderListView listView;
    private ClaimAdapter adapter;
	private MemberChooseDialog memberDialog;
	private View bottomBar;
	
	// 数据来源
    final List<Long> times = new ArrayList<>();
    final List<List<ClaimAdapter.ClaimItem>> groups = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentViewIncludeTopBar(R.layout.activity_unclaimed_data);
        setTitle(getResources().getString(R.string.data_renling));
        setTitleBgColor(getResources().getColor(R.color.red_scale));
        initViews();
	}

	@Override
	protected void onRightBtnClick() {
		// Entering edit mode makes reloadData return early, which keeps the checks. Leaving it
		// rebuilds every item, and new items start unchecked, so the checks are cleared.
		adapter.setInEditMode(!adapter.isInEditMode());
		updateBottomBar();
		reloadData();
	}
	
	private void updateBottomBar(){
		// An empty list hides both the right button and the bottom bar in either mode.
		if (adapter.isEmpty()) {
			dismisRightBtn();
			bottomBar.setVisibility(View.GONE);
		}else if (adapter.isInEditMode()) {
			// Only edit mode shows the bottom bar.
			setRigthBtnText(getResources().getString(R.string.wanka_70));
			bottomBar.setVisibility(View.VISIBLE);
		}else{
			setRigthBtnText(getResources().getString(R.string.wanka_20));
			bottomBar.setVisibility(View.GONE);
		}
	}

	private void initViews(){
        listView = (PinnedHeaderListView) findViewById(R.id.list_view);
        // The adapter gets the activity's own lists, which reloadData fills later.
        adapter = new ClaimAdapter(times,groups);
        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
			@Override
			public void onSectionClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int groupPosition,
					int childPosition, long id) {
				ClaimAdapter.ClaimItem item = groups.get(groupPosition).get(childPosition);
				if (adapter.isInEditMode()) {
					item.setChecked(!item.isChecked());
					adapter.notifyDataSetChanged();
				}else{
					memberDialog = MemberChooseDialog.newInstance(item.getTime(), item.getWeight(),false);
					memberDialog.show(getFragmentManager(), "dialog");
				}
			}
		});
        bottomBar = findViewById(R.id.bottom_bar_layout);
		// Both lists are still empty here, so the right button is dismissed and the bar is hidden
		// until the first load.
		updateBottomBar();
	}
	
	/**
	 * 刷新数据
	 */
	private void reloadData(){
		// A reload now would replace the items with new unchecked ones and wipe the user's
		// selection.
		if (adapter.isInEditMode()) {//编辑模式下，不需要重新刷新数据
			return;
		}
		new MyAsyncTask<Void, Void, Void>() {
			// The task fills its own lists off the main thread, so the adapter's lists change only
			// in onPostExecute.
			List<Long> times = new ArrayList<>();
			List<List<ClaimAdapter.ClaimItem>> groups = new ArrayList<>();
			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Grouping compares each record only with the last day and the last item. Records
				// of one day or one timestamp join together only when they are adjacent in the
				// returned order.
				List<BodyFatRecord> all = WeightDao.findAllFlagged();
				for (BodyFatRecord record : all) {
					long theday = DateUtils.startOfDay(record.getTime()).getTime();
					// Example: records at 09:00 and 18:00 on day D, then 08:00 on D+1, give times
					// [D, D+1] and groups [[09:00, 18:00], [08:00]].
					if (times.size() == 0 || !ListUtil.getLast(times).equals(theday)) {
						times.add(theday);
						List<ClaimAdapter.ClaimItem> list = new ArrayList<>();
						groups.add(list);
						list.add(new ClaimAdapter.ClaimItem(record.getTime(), record
								.getWeight()).addTypeId(record.getOwnerType(), record.getOwner()));
					}else{
						List<ClaimAdapter.ClaimItem> last = ListUtil.getLast(groups);
						ClaimAdapter.ClaimItem lastItem = ListUtil.getLast(last);
						// Two records with the identical timestamp become one item holding both
						// owners, and that item shows as a single row.
						if (lastItem.getTime() != record.getTime()) {
							// 添加新项目
							last.add(new ClaimAdapter.ClaimItem(record.getTime(), record.getWeight()).addTypeId(record.getOwnerType(), record.getOwner()));
						}else{
							lastItem.addTypeId(record.getOwnerType(), record.getOwner());
						}
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The lists are replaced in place, never reassigned, because the adapter holds
				// these references.
				ClaimDataActivity.this.times.clear();
				ClaimDataActivity.this.groups.clear();
				ClaimDataActivity.this.times.addAll(times);
				ClaimDataActivity.this.groups.addAll(groups);
				LogHelper.p("\u751f\u6210\u5f85\u8ba4\u9886\u6570\u636e\uff1a");
				LogHelper.p(ClaimDataActivity.this.times);
				LogHelper.p(ClaimDataActivity.this.groups);
				ClaimDataActivity.this.adapter.notifyDataSetChanged();
				updateBottomBar();
				// 更新对话框中的数据
				if (memberDialog != null && memberDialog.isAdded()) {
					memberDialog.refresh();
				}
			}
			
		}.executeLocal();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		reloadData();
		registerBluetoothReceiver();
	}
	
	void registerBluetoothReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wanka.bluetooth.ACTION_GATT_BODYFATINFO");
		registerReceiver(bluetoothReceiver, filter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(bluetoothReceiver);
	}
	
	BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter registers only this one action.
			if("com.wanka.bluetooth.ACTION_GATT_BODYFATINFO".equals(intent.getAction())){
				reloadData();
			}
		}
	};

	
	/**
	 * 从弹出的对话框选好了人员之后进行数据插入
	 * @param time
	 * @param weight
	 */
	@Override
	public void onMemberSelected(long time, double weight, FamilyMember member) {
		// The claimed measurement is saved under the chosen member's type and id, then both
		// uploads are started. RESULT_OK lets the calling screen know data changed.
		BodyFatRecord record = WeightDao.commitRecord(time, weight,member.getUserType(),member.getUserId());
		UploadService.startTypeUpload(10);
		UploadService.startSerializableUpload(10, record);
		setResult(RESULT_OK);
		reloadData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_del:
			// Every checked item is deleted by its time and weight. Switching off edit mode lets
			// the following reloadData run instead of returning early.
			for (List<ClaimAdapter.ClaimItem> items : groups) {
				for (ClaimAdapter.ClaimItem item : items) {
					if (item.isChecked()) {
						WeightDao.deleteByTimeAndWeight(item.getTime(), item.getWeight());
					}
				}
			}
			adapter.setInEditMode(false);
			updateBottomBar();
			reloadData();
			break;
		case R.id.btn_select_all:
			// Select all only marks the items and stays in edit mode, so nothing is reloaded.
			for (List<ClaimAdapter.ClaimItem> items : groups) {
				for (ClaimAdapter.ClaimItem item : items) {
					item.setChecked(true);
				}
			}
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
}
