/*
 * A dialog lists family members for one measurement, identified by time and weight. It has two
 * modes: all family members plus the default member, with the weight in the title, or only the
 * members whose flagged records match that time and weight. Picking a row hands the member to the
 * host activity through OnMemberSelectListener and closes the dialog. Time, weight and mode come
 * from the arguments, then saved state, so they survive recreation. showOrUpdate reuses an already
 * added instance found by tag.
 */
package com.cymetro.wankasportwristlet.activity.scale.claim;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.scale.family.MemberListAdapter;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.model.FamilyMember;
import com.cymetro.wankasportwristlet.sql.dao.FamilyHelper;
import com.cymetro.wankasportwristlet.sql.dao.MemberStore;
import com.cymetro.wankasportwristlet.sql.dao.WeightDao;
import com.cymetro.wankasportwristlet.util.ToastHelper;
import com.cymetro.wankasportwristlet.util.WeightFormatter;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 家庭成员选择对话框对话框，也用于显示数据是属于哪个成员的功能 
 *
 */
public  class MemberChooseDialog extends DialogFragment implements View.OnClickListener, MemberListAdapter.OnItemClickListener {
	private double weight;
	/**
	 * Stays -1 until the arguments or saved state are read in onCreateView.
	 */
	private long time = -1;
	private RecyclerView recyclerView;
	private MemberListAdapter adapter;
	private boolean showAllMember = false;
	/**
	 * Final because the adapter is built on this list; loadMembers refills it in place.
	 */
	private final List<FamilyMember> members = new ArrayList<>();
	private TextView titleView;

	/**
	 * 显示Dialog
	 * @param manager fragment管理器
	 * @param record 记录
	 */
	public static void showOrUpdate(FragmentManager manager, BodyFatRecord record) {
		try {
			// An existing dialog gets only the new time and weight; its showAllMember mode is
			// kept.
			MemberChooseDialog dialog = (MemberChooseDialog) manager.findFragmentByTag("MemberChooseDialogFragment");
			if (dialog != null && dialog.isAdded()) {
				dialog.setData(record.getTime(), record.getWeight());
				dialog.refresh();
			} else {
				MemberChooseDialog fragment = MemberChooseDialog.newInstance(
						record.getTime(), record.getWeight(),true);
				fragment.show(manager, "MemberChooseDialogFragment");
			}
		}catch (Exception e){
			LogHelper.wBug("Activity\u5728\u540e\u53f0\u65f6\u663e\u793aFragment\uff0c\u5bfc\u81f4\u5d29\u6e83");
		}
	}

	/**
	 * These bundle keys must match those read in onCreateView and written in onSaveInstanceState.
	 */
	public static MemberChooseDialog newInstance(long time, double weight,boolean showAllMember) {
		MemberChooseDialog dialog = new MemberChooseDialog();
		Bundle bundle = new Bundle();
		bundle.putLong("time", time);
		bundle.putDouble("weight", weight);
		bundle.putBoolean("showAllMember", showAllMember);
		dialog.setArguments(bundle);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.Theme_Animation_Transparent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			time = getArguments().getLong("time");
			weight = getArguments().getDouble("weight");
			showAllMember = getArguments().getBoolean("showAllMember");
		}
		// 从保存实例恢复
		if(savedInstanceState != null){
			time = savedInstanceState.getLong("time");
			weight = savedInstanceState.getDouble("weight");
			showAllMember = savedInstanceState.getBoolean("showAllMember");
		}
		View view = inflater.inflate(R.layout.dialog_member_list, container, false);
		
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		titleView = (TextView) view.findViewById(R.id.tv_title);
		View dismisView = view.findViewById(R.id.iv_dismiss);
		dismisView.setOnClickListener(this);
		
		// This must run after titleView is found, because loadMembers sets the title.
		loadMembers();

		adapter = new MemberListAdapter(members);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener(this);
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("time",time);
		outState.putDouble("weight",weight);
		outState.putBoolean("showAllMember", showAllMember);
	}

	public void setData(long time,double weight){
		this.time = time;
		this.weight = weight;
	}
	
	/**
	 * 刷新显示中的数据
	 */
	public void refresh(){
		loadMembers();
		// The adapter is null until onCreateView has run.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void loadMembers() {
		members.clear();
		List<FamilyMember> members2;
		// All-members mode appends the default member after the loaded family members.
		if (showAllMember) {
			members2 = FamilyHelper.loadMembers();
			members2.add(MemberStore.getDefaultMember());
			titleView.setText(getString(R.string.user_pipei, WeightFormatter.formatWeight(weight) + WeightFormatter.getUnitLabel()));
		}else{
			members2 = new ArrayList<>();
			// 查出匹配的成员
			List<BodyFatRecord> data = WeightDao.findFlaggedRecords(time, weight);
			for (BodyFatRecord record : data) {
				FamilyMember memberByType = MemberStore.getMemberByType(record.getOwnerType(),record.getOwner());
				if (memberByType != null) {
					members.add(memberByType);
				}
			}
			titleView.setText(getResources().getString(R.string.data_renling));
		}
		// In matching mode members2 is empty, so this adds nothing.
		members.addAll(members2);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog uses the theme chosen through setStyle in onCreate, plus the zoom window
		// animation.
		Dialog dialog = new Dialog(getActivity(), getTheme());
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.windowAnimation_Zoom);
		return dialog;
	}

	@Override
	public void onItemClick(View view, int position) {
		// position indexes the same members list the adapter shows.
		if (getActivity() instanceof OnMemberSelectListener) {
			((OnMemberSelectListener)getActivity()).onMemberSelected(time, weight, members.get(position));
			// dismissAllowingStateLoss does not throw if the activity has already saved its state.
			dismissAllowingStateLoss();
		}else{
			ToastHelper.showToast("\u8bf7\u5c06Activity\u5b9e\u73b0onMemberSelect\u63a5\u53e3");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_dismiss:
            dismissAllowingStateLoss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 成员选择者
	 * 
	 *
	 */
	public static interface OnMemberSelectListener{
		/**
		 * Receives the dialog's time and weight together with the chosen member.
		 */
		void onMemberSelected(long time, double weight,FamilyMember member);
	}

}
