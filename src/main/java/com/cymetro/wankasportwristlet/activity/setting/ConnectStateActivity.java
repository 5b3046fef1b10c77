/*
 * Shows a running log of Bluetooth connect success and failure broadcasts for as long as this
 * screen exists. A receiver registered in onCreate forwards the two actions to the handler. The
 * handler appends a timestamped line only when the state changes, then refreshes the adapter,
 * which reads logMessages directly.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.ArrayList;

public class ConnectStateActivity extends Activity {

    private ArrayList<String> logMessages = new ArrayList<>();
    // 1: 连接成功, 2: 连接失败
    private int connectState = 0;
    private ListView listView;
    private ConnectStateAdapter logAdapter = new ConnectStateAdapter();
    private ActionBroadcastReceiver connectReceiver;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are matched by the action string's hashCode, using the same two strings
            // registered in onCreate.
            if (msg.what == "ACTION_INTENT_BLUECONNSUCCESS".hashCode()) {
                LogHelper.life("连接成功广播");
                if (connectState != 1) {
                    connectState = 1;
                    logMessages.add(DateUtils.formatNow() + "  >>>>>" + "蓝牙连接成功 YYYY" + "\n");
                }
            } else if (msg.what == "ACTION_INTENT_BLUECONNFAILES".hashCode()) {
                if (connectState != 2) {
                    connectState = 2;
                    logMessages.add(DateUtils.formatNow() + "  >>>>>" + "蓝牙连接失败 XXXX" + "\n");
                }
            }
            // Refreshes the list even for repeated states, where nothing was appended.
            logAdapter.notifyDataSetChanged();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_state);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(logAdapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_INTENT_BLUECONNSUCCESS");
        filter.addAction("ACTION_INTENT_BLUECONNFAILES");
        connectReceiver = new ActionBroadcastReceiver(handler);

        // Registered here and unregistered in onDestroy, so it listens only while this activity
        // exists.
        registerReceiver(connectReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectReceiver);
    }

    /**
     * Reads logMessages directly and uses the position as the item id. Rows reuse the
     * item_sleep_data layout and cache its text view in a ViewHolder through the view tag.
     */
    class ConnectStateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return logMessages.size();
        }

        @Override
        public Object getItem(int i) {
            return logMessages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(ConnectStateActivity.this).inflate(R.layout.item_sleep_data, viewGroup, false);
                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.textView.setText(logMessages.get(i));
            return view;
        }

        class ViewHolder {
            TextView textView;
        }
    }
}
