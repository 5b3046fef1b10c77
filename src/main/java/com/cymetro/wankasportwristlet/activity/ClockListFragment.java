/*
 * Shows the user's alarm clocks in a list, lets them add or edit clocks through
 * UserAddNewClockActivity, and sends the enabled ones to the wristband over Bluetooth. Clocks are
 * read as a JSON array from user setting 4, sorted by time and handed to ClockAdapter. Every local
 * change is written as JSON to AppSettings' old-clock slot and shows the save bar. Pressing save
 * sends the enabled clocks and shows a waiting dialog. Only a successful onSyncResult copies that
 * JSON back into user setting 4 and reloads. The host activity starts the editor with request
 * codes 1 (add) and 2 (edit) and must forward results to handleActivityResult.
 */
package com.cymetro.wankasportwristlet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.adapter.ClockAdapter;
import com.cymetro.wankasportwristlet.bluetooth.BleConnectionManager;
import com.cymetro.wankasportwristlet.bluetooth.BleManager;
import com.cymetro.wankasportwristlet.bluetooth.MessageListener;
import com.cymetro.wankasportwristlet.httphessian.Http_FileUtils;
import com.cymetro.wankasportwristlet.model.ClockEntity;
import com.cymetro.wankasportwristlet.model.TriplePacket;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.EventListener;
import com.cymetro.wankasportwristlet.util.SportUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClockListFragment extends Fragment implements View.OnClickListener, MessageListener, EventListener {

    private LinearLayout saveClockLayout;

    private List<ClockEntity> clocks;
    private List<TriplePacket> alarmList = new ArrayList<>();
    private ClockEntity selectedClock;
    private RelativeLayout addClockLayout;
    private ListView clockListView;
    private ClockAdapter clockAdapter;

    private Http_FileUtils httpFileUtils;
    private WaitingDialog loadingDialog;
    private String statusText = "";

    private View topLineView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	
        View rootView = inflater.inflate(R.layout.user_add_new_clock, container, false);
        addClockLayout = (RelativeLayout) rootView.findViewById(R.id.rl_add_clock);
        addClockLayout.setOnClickListener(this);
        Log.d("tom", "UserMyClockFragment.create");
        httpFileUtils = new Http_FileUtils(this);
        clocks = new ArrayList<>();
        initViews(rootView);
        loadClocks();
        refreshClocks();
        // clocks has already been loaded and sorted here, so the adapter starts with the list in
        // time order; the connection flag is read once, at creation.
        clockAdapter = new ClockAdapter(inflater, clocks,getActivity(),this,((ClockAndSpaceActivity)getActivity()).isConnected());
        clockListView.setAdapter(clockAdapter);
        
        clockAdapter.setItemClickListener(new ClockAdapter.OnClockClickListener() {
        	
			@Override
			public void onItemClick(ClockEntity clock) {
				selectedClock = clock;
				Intent intent=new Intent();
				intent.setClass((ClockAndSpaceActivity)getActivity(), UserAddNewClockActivity.class);
				
				intent.putExtra("clocks", (Serializable)clocks);
				intent.putExtra("curClocks", clock);
				// Stamps the tapped clock with the current time before the editor opens; a
				// successful edit result later replaces it with the returned createTime.
				selectedClock.setCreateTime(DateUtils.now());		
				((ClockAndSpaceActivity)getActivity()).startActivityForResult(intent, 2);
			}
		});

        // waiting dialog.
      loadingDialog = new WaitingDialog(getActivity(), true,
               getString(R.string.wanka_169),
             new WaitingDialog.Callback() {
                 @Override
                 public void onCancel(WaitingDialog dialog) {
                 }

                 @Override
                 public void onTimeout() {
                     // Shows the timeout toast only if nothing dismissed the dialog first, for
                     // example onSyncResult or dismissLoading.
                     if (loadingDialog.isShowing()) {
                         Toast.makeText(getActivity(), getString(R.string.wanka_159), Toast.LENGTH_SHORT).show();
                     }
                     loadingDialog.dismiss();
                 }
             });
        return rootView;
    }
    private void initViews(View rootView)
    {   topLineView=rootView.findViewById(R.id.top_line_view);
        clockListView = (ListView) rootView.findViewById(R.id.lv_my_clock);
        saveClockLayout = (LinearLayout) rootView.findViewById(R.id.sava_clock_layout);
        saveClockLayout.setOnClickListener(this);
     	// With no device connected, the top divider line starts hidden; saveClocksToStore and
     	// loadClocks set it again later from the clock count.
     	if(!((ClockAndSpaceActivity)getActivity()).isConnected())
     	{  topLineView.setVisibility(View.GONE);
     	}
    }
    /**
     * Request code 1 appends a new clock and code 2 updates selectedClock in place; only a result
     * code of 1 changes anything. For code 2, the list is saved even when selectedClock is null.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1) {
    	if(resultCode == 1){
				int addClockHour = data.getIntExtra("hour", 0);
				int addClockMin = data.getIntExtra("minute", 0);
				boolean[] addweeksChoosed = data.getBooleanArrayExtra("weeksChoosed");
				Log.d("sam", "创建闹钟：星期 " + addweeksChoosed[0] + addweeksChoosed[1]
						+ addweeksChoosed[2] + addweeksChoosed[3]
						+ addweeksChoosed[4] + addweeksChoosed[5]
						+ addweeksChoosed[6]);
				long createTime = data.getLongExtra("createTime", 0);
				
					ClockEntity clock = new ClockEntity(addClockHour, addClockMin, addweeksChoosed,1,createTime);
					clocks.add(clock);
					// The save runs before refreshClocks, so the stored JSON keeps the current
					// list order with the new clock last; only the displayed list is re-sorted.
					saveClocksToStore();
					refreshClocks();
					clockAdapter.notifyDataSetChanged();
    }
        
    }else if(requestCode==2){
    	if(resultCode==1){
    		int curHour = data.getIntExtra("hour", 0);
    		int curMinute = data.getIntExtra("minute", 0);
    		boolean[] weeksChoosed = data.getBooleanArrayExtra("weeksChoosed");
    		long createTime= data.getLongExtra("createTime",0);
    		if(selectedClock!=null)	
    		{    			
    			selectedClock.setRepeatStates(weeksChoosed);
    			selectedClock.setHour(curHour);
    			selectedClock.setMinute(curMinute);
    			selectedClock.setCreateTime(createTime);
    			refreshClocks();	
    			clockAdapter.notifyDataSetChanged();   						
    		}
    		saveClocksToStore();
    	}
    }
   	}
    
    private void refreshClocks(){
    	// Reassigns clocks to whatever list sortByTime returns, rather than sorting the current
    	// list object in place.
    	clocks = ClockEntity.sortByTime(clocks);
    	
    	for (int k = 0; k < clocks.size(); k++) {
			
    		Log.d("usermyclockfragment", "已设置的闹钟：" + clocks.get(k).getHour() +"--"+ clocks.get(k).getMinute()+"--"+ clocks.get(k).getSwitchState());
				
		}
    }
    /**
     * 封装要发出去的闹钟数据；只包含已开启的闹钟，没有时补一个全零的闹钟
     */
    private List<TriplePacket> buildAlarmList(){
    	// alarmList is a field reused on every call and cleared first, so each call returns the
    	// same list object refilled.
    	alarmList.clear();
 		for (int i = 0; i < clocks.size(); i++) {
			
 			// Only clocks whose switch state is 1 are sent; disabled clocks are left out of the
 			// packet list.
 			if(clocks.get(i).getSwitchState()==1){
 				boolean repeatBits[] = clocks.get(i).getRepeatStates();
 				// A clock with no weekday flags set sends the repeat byte 0x7F. Otherwise the
 				// seven day flags, plus true as the eighth, are packed into one byte by
 				// SportUtils.packBits.
 				byte oret=0x7F;
 				if(repeatBits[0]||repeatBits[1]||repeatBits[2]
						||repeatBits[3]||repeatBits[4]||
						repeatBits[5]||repeatBits[6]	){
 					oret=SportUtils.packBits(new boolean[]{
 							repeatBits[0], repeatBits[1], repeatBits[2],
 							repeatBits[3], repeatBits[4], repeatBits[5],
 							repeatBits[6],true});
 				}
 				// Hour and minute are narrowed to byte for the packet; values 0–23 and 0–59 fit
 				// without loss.
 				TriplePacket alarm = new TriplePacket(oret,(byte)clocks.get(i).getHour(),(byte)clocks.get(i).getMinute());
 				alarmList.add(alarm);
 			}
		}
 		// If no clock is enabled, one all-zero packet is sent instead of an empty list. For
 		// example, two clocks that are both switched off produce exactly [(0,0,0)].
 		if(alarmList.size()==0){
 			TriplePacket alarm = new TriplePacket((byte)0,(byte)0,(byte)0);
			alarmList.add(alarm);
 		}
 		
		return alarmList;

    }
    
    public void sendAlarms(){
    	//发出数据
    	loadingDialog.showWithTimeout(30);
     	sendAlarmList(buildAlarmList());
     	if (AppSettings.getInstance().getLoginUserId().equals("10000")) {
		}
    }

    void openAddClock(){
    	// The check is size > 4, so at most five clocks can exist: with five, the toast is shown;
    	// with four, the editor opens.
    	if(clocks.size()>4){
    		Toast.makeText(((ClockAndSpaceActivity)getActivity()), R.string.max_clock_size, Toast.LENGTH_SHORT).show();
    	
    	}else{
    		Intent intent=new Intent();
    		intent.setClass(((ClockAndSpaceActivity)getActivity()), UserAddNewClockActivity.class);	
    		intent.putExtra("clocks", (Serializable)clocks);
    		((ClockAndSpaceActivity)getActivity()).startActivityForResult(intent, 1);
    	}
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rl_add_clock:
			openAddClock();
		break;
		case R.id.sava_clock_layout:
			// Sending is gated on proxy 1 being connected; otherwise only a toast is shown and
			// nothing is written or sent.
			if(BleConnectionManager.getProxy(1).isConnected()){
					sendAlarms();
			}else{
				Toast.makeText(getActivity(),
						getString(R.string.wanka_160), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		
	}
	private void sendAlarmList(List<TriplePacket> alarmList){
			Log.d("tom", "alarmList="+ alarmList.size());
			 BleManager.getInstance().getDeviceSender().sendAlarms(alarmList);
		 
	}

	public void saveClocksToStore() {
		// Shows the save bar to mark that local changes have not yet been sent. onSyncResult(true)
		// hides it again.
		setSaveLayoutVisible(true);
    	Log.d("tom", "clocks="+clocks.size());
    	if(clocks.size()==0){
    		setTopLineVisible(false);
    	}else{
    		setTopLineVisible(true);
    	}
        // Serialises each clock to an object keyed "41"–"45", with the seven repeat flags stored
        // as a 0/1 array under "43".
        JSONArray arrays = new JSONArray();
        for (ClockEntity clock : clocks)
        {   JSONObject object = null;
        	try
			{
				object = new JSONObject();
				object.put("42", clock.getMinute());
				object.put("44", clock.getSwitchState());
				object.put("41", clock.getHour());
				JSONArray dayOfWeek=new JSONArray();
				dayOfWeek.put(boolToInt(clock.getRepeatStates()[0]));
				dayOfWeek.put(boolToInt(clock.getRepeatStates()[1]));
				dayOfWeek.put(boolToInt(clock.getRepeatStates()[2]));
				dayOfWeek.put(boolToInt(clock.getRepeatStates()[3]));
				dayOfWeek.put(boolToInt(clock.getRepeatStates()[4]));
				dayOfWeek.put(boolToInt(clock.getRepeatStates()[5]));
				dayOfWeek.put(boolToInt(clock.getRepeatStates()[6]));
				object.put("43",dayOfWeek);
				object.put("45",clock.getCreateTime());
				// For an enabled one-shot clock (no repeat days), the stored switch state under
				// "44" is replaced by computeSwitchState of its createTime, hour and minute.
				// Enabled repeating clocks and disabled clocks keep their own state.
				if(clock.getSwitchState()==1&&ClockEntity.isNoRepeat(clock.getRepeatStates())){
					
					object.put("44", ClockEntity.computeSwitchState(clock.getCreateTime(),clock.getHour(),clock.getMinute()) );
					
					Log.d("sam", "单次闹钟：getSwitchState()"+ClockEntity.computeSwitchState(clock.getCreateTime(),clock.getHour(),clock.getMinute()) );
				}
				
			} catch (JSONException e)
			{
				e.printStackTrace();
			} 
			 arrays.put(object);
			 Log.d("sam", "UserMyClockFragment === " + clock.getSwitchState());
        }
        
        App.getInstance().getUserInfo().getSetting(4);

        Log.d("tom", "闹钟：："+arrays.toString());
        // The JSON goes only to the pending old-clock slot; user setting 4 is updated from it only
        // after a successful sync.
        AppSettings.getInstance().setOldClock(arrays.toString());
    }

	public void loadClocks() {
		String result = App.getInstance().getUserInfo().getSetting(4);
		System.out.println("getString------------"+result);
        // Loading also resets the pending slot to the committed value, so an unsent edit from
        // before is dropped.
        AppSettings.getInstance().setOldClock(result);
		Log.i("tom", "result="+result);
		clocks.clear();
		// Null, empty and "{}" are all treated as no clocks. In that case the list is left empty
		// and the top line visibility is not changed.
		if(result != null && !result.equals("") && !result.equals("{}"))
		{
			JSONArray arrays;
			try
			{
				arrays = new JSONArray(result);
				
				for (int i = 0; i < arrays.length(); i++)
				{
			        Object next = arrays.get(i);
			        // Each element is cast to JSONObject; entries for which fromJson returns null
			        // are skipped. A JSONException stops parsing but keeps the clocks read before
			        // it.
			        ClockEntity clock= ClockEntity.fromJson((JSONObject)next);
			        JSONObject jsonobject = arrays.getJSONObject(i);
			        if(clock != null){
			        	clocks.add((clock));
			        }
			        Log.d("tom", "闹钟=======："+jsonobject.toString());
			    }
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			if(clocks.size()==0){
	    		setTopLineVisible(false);
	    	}else{
	    		setTopLineVisible(true);
	    	}
		}
	}
	

	@Override
	public void onMessage(Message msg) {
		msg.toString();
	}
	private int boolToInt(boolean b)
	{
		return b==true?1:0;
	}
	
	@Override
    public void onEvent(int event, Object... args) {
    }

	public void onSyncResult(boolean b) {
		
		// The toast is shown whenever the dialog is still open, whether the sync succeeded or not;
		// a dialog that already timed out shows nothing here.
		if (loadingDialog.isShowing()) {
			
            Toast.makeText(getActivity(), getString(R.string.wanka_161), Toast.LENGTH_SHORT).show();
        }
		loadingDialog.dismiss();
		// On success, the pending JSON becomes user setting 4 and the list is rebuilt from it. On
		// failure, the pending JSON and the save bar stay as they were, so the user can retry.
		if(b){
			App.getInstance().getUserInfo().setSetting(4,AppSettings.getInstance().getOldClock());
			loadClocks();
			setSaveLayoutVisible(false);
		}
	}
	public void dismissLoading(){
		if(loadingDialog!=null){
			if(loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
		}
	}

	@Override
    public void onResume() {
        super.onResume();
    }
	public void setSaveLayoutVisible(boolean isVisible){
		
		saveClockLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);
	}
	public boolean isSaveLayoutVisible(){
       return saveClockLayout.getVisibility()==View.VISIBLE;
		
	}
    public void setTopLineVisible(boolean isVisible){
    	
    	// The null check covers calls made before initViews has set topLineView.
    	if(topLineView!=null){
    	topLineView.setVisibility(isVisible?View.VISIBLE:View.GONE);
    	}
    	
    
    }
    
}
