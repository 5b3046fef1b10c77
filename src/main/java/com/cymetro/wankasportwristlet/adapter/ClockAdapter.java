/*
 * Binds a list of alarm entries to rows that show the time, the repeat days and an on/off switch,
 * and lets each row edit that list in place. Tapping the switch flips an entry's state. A long
 * press offers deletion after a confirmation dialog, and a plain tap goes to the registered
 * OnClockClickListener. After each toggle or delete, saveClocks writes the whole list as JSON to
 * AppSettings and updates the owning ClockListFragment, then notifyDataSetChanged redraws the
 * rows. The constructor stores the caller's list itself, so edits here change the caller's list
 * too.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetro.common.util.TimeUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.ClockListFragment;
import com.cymetro.wankasportwristlet.model.ClockEntity;
import com.cymetro.wankasportwristlet.util.AppSettings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟列表的适配器
 */

public class ClockAdapter extends BaseAdapter {
    private boolean editMode;
    private LayoutInflater inflater;
    private List<ClockEntity> clocks;
    /**
     * Kept as a field rather than a local, so it refers to the holder that the most recent getView
     * call bound.
     */
    ClockViewHolder holder = null;
    Context context;
    private OnClockClickListener itemClickListener;
    private ClockListFragment screen;

    public static interface OnClockClickListener {
        public void onItemClick(final ClockEntity clock);
    }

    public class ClockViewHolder {
        TextView timeView;
        TextView weekView;
        Button switchView;
        RelativeLayout rightLayout;
    }

    /**
     * type is unboxed into editMode, so passing a null Boolean throws NullPointerException.
     */
    public ClockAdapter(LayoutInflater inflater, List<ClockEntity> clocks, Context context, ClockListFragment screen,Boolean type) {
        this.editMode = type;
        this.clocks = clocks;
        this.inflater = inflater;
        this.context = context;
        this.screen = screen;
    }

    @Override
    public int getCount() {
        return clocks.size();
    }

    @Override
    public Object getItem(int position) {
        return clocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ClockEntity clock = clocks.get(position);
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // child views are cached in a new holder; otherwise the holder stored in the tag is
        // reused.
        if (convertView == null) {
            // 加载闹钟item 布局
            convertView = inflater.inflate(R.layout.my_clock_item, null);
            holder = new ClockViewHolder();
            // 闹钟时间
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_clock_time);
            // 闹钟星期
            holder.weekView = (TextView) convertView.findViewById(R.id.tv_clock_week);
            // 闹钟开关按钮
            holder.switchView = (Button) convertView.findViewById(R.id.btn_clock_switch);
            // item 的最右边的图标
            holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.item_right);
            // 绑定viewholder
            convertView.setTag(holder);
        } else {
            holder = (ClockViewHolder) convertView.getTag();
        }
        holder.timeView
                .setText(TimeUtils.padTwoDigits(clock.getHour()) + ":" + TimeUtils.padTwoDigits(clock.getMinute()));
        // 闹钟开关
        if (clock.getSwitchState() == 1) {
            holder.switchView.setBackgroundResource(R.drawable.open_icon);
        } else {
            holder.switchView.setBackgroundResource(R.drawable.close_icon);
        }
        // Listeners are replaced on every bind, so each one captures the clock and position of the
        // row it currently shows.
        holder.switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开状态
                if (clock.getSwitchState() == 1) {
                    holder.switchView.setBackgroundResource(R.drawable.close_icon);
                    clock.setSwitchState(0);
                    // 关闭状态
                } else {
                    holder.switchView.setBackgroundResource(R.drawable.open_icon);
                    clock.setSwitchState(1);
                }
                // Removing and re-inserting the same object at the same index leaves the list's
                // size and order unchanged, so position stays valid for the save that follows.
                clocks.remove(position);
                clocks.add(position, clock);
                // Saving before notifyDataSetChanged means the stored JSON already holds the new
                // state when the rows are redrawn.
                saveClocks();
                ClockAdapter.this.notifyDataSetChanged();
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; taps are ignored until setItemClickListener supplies
                // one.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(clocks.get(position));
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The long press itself deletes nothing; only the dialog's positive button removes
                // the entry.
                AlertDialog alert = new AlertDialog.Builder(context)
                        .setMessage(App.getInstance().getResources().getString(R.string.quedingshanchuzhetiaonaozhong))
                        .setPositiveButton(R.string.clock_queding, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removal shifts later entries down by one, and the refresh
                                // rebinds their rows so their listeners capture the new positions.
                                clocks.remove(position);// 删除某一条闹钟
                                saveClocks();// 保存闹钟
                                ClockAdapter.this.notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.caenl, null).create();
                alert.show();
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        });

        // Needs at least seven repeat flags and seven week names, and pairs indexes 0 to 6 of
        // each; for example, flags true only at 1 and 6 give weekstr[1] + " " + weekstr[6], since
        // only the last name gets no trailing space.
        boolean[] selected = clock.getRepeatStates();
        String text = "";
        String[] weekstr = loadWeekNames(R.array.week, App.getInstance());
        if (selected[0])
            text += weekstr[0] + " ";
        if (selected[1])
            text += weekstr[1] + " ";
        if (selected[2])
            text += weekstr[2] + " ";
        if (selected[3])
            text += weekstr[3] + " ";
        if (selected[4])
            text += weekstr[4] + " ";
        if (selected[5])
            text += weekstr[5] + " ";
        if (selected[6])
            text += weekstr[6];
        holder.weekView.setText(text);
        // Overrides the joined names: all seven flags set shows the wanka_157 string, none set
        // shows the wanka_155 string, and any mix keeps the text built above.
        if (selected[0] && selected[1] && selected[2] && selected[3] && selected[4] && selected[5] && selected[6])
            holder.weekView.setText(App.getInstance().getResources().getString(R.string.wanka_157));
        else if (!selected[0] && !selected[1] && !selected[2] && !selected[3] && !selected[4] && !selected[5] && !selected[6]) {
            holder.weekView.setText(App.getInstance().getResources().getString(R.string.wanka_155));
        }
        return convertView;
    }


    public void setItemClickListener(OnClockClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public static String[] loadWeekNames(int resId, Context context) {
        return context.getResources().getStringArray(resId);
    }

    /**
     * Runs after every toggle or delete and rewrites the complete list, not just the changed
     * entry.
     */
    public void saveClocks() {
        screen.setSaveLayoutVisible(true);
        Log.d("devA", "clocks=" + this.clocks.size());

        // The fragment's top line is shown only while at least one clock remains.
        if (this.clocks.size() == 0) {
            screen.setTopLineVisible(false);
        } else {
            screen.setTopLineVisible(true);
        }

        JSONArray tmpArray = new JSONArray();
        JSONObject obj;
        // Each clock becomes one JSON object under numeric string keys, and the array keeps the
        // list's order.
        for (ClockEntity clock : this.clocks) {
            obj = new JSONObject();
            try {
                obj.put("42", clock.getMinute());
                obj.put("44", clock.getSwitchState());
                obj.put("41", clock.getHour());

                // Repeat days are written as seven 0/1 integers in the same order as
                // getRepeatStates.
                JSONArray ary = new JSONArray();
                ary.put(boolToInt(clock.getRepeatStates()[0]));
                ary.put(boolToInt(clock.getRepeatStates()[1]));
                ary.put(boolToInt(clock.getRepeatStates()[2]));
                ary.put(boolToInt(clock.getRepeatStates()[3]));
                ary.put(boolToInt(clock.getRepeatStates()[4]));
                ary.put(boolToInt(clock.getRepeatStates()[5]));
                ary.put(boolToInt(clock.getRepeatStates()[6]));
                obj.put("43", ary);
                obj.put("45", clock.getCreateTime());
                // For a clock that is switched on and has no repeat day, the value under "44" is
                // replaced by computeSwitchState of its create time, hour and minute, overwriting
                // the 1 written above.
                if (clock.getSwitchState() == 1 && ClockEntity.isNoRepeat(clock.getRepeatStates())) {
                    obj.put("44", ClockEntity.computeSwitchState(clock.getCreateTime(), clock.getHour(), clock.getMinute()));
                    Log.d("devB", "MyClockAdapter.getSwitchState()" + ClockEntity.computeSwitchState(clock.getCreateTime(), clock.getHour(), clock.getMinute()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tmpArray.put(obj);
        }
        Log.d("devA", tmpArray.toString());
        // The whole array is stored as one string, replacing the previous value.
        AppSettings.getInstance().setOldClock(tmpArray.toString());
    }


    private int boolToInt(boolean bool) {
        return bool ? 1 : 0;
    }
}
