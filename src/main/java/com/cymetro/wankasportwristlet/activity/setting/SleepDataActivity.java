/*
 * Lists every stored source sleep record on screen, one row per record showing its display text.
 * onCreate reads all records once from SourceSleepTable and hands the list to an inner
 * BaseAdapter. A null result leaves the ListView without an adapter, so it shows nothing. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package com.cymetro.wankasportwristlet.activity.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.SleepRecord2;
import com.cymetro.wankasportwristlet.sql.dao.SourceSleepTable;

import java.util.List;

public class SleepDataActivity extends Activity {

    private ListView sleepList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_data);

        sleepList = (ListView) findViewById(R.id.list);
        // Read once on creation; records saved later appear only when the screen is created again.
        List<SleepRecord2> sleepRecord2s = SourceSleepTable.getAllSourceSleep();
        if(sleepRecord2s != null){
            SleepDataAdapter sleepDataAdapter = new SleepDataAdapter(sleepRecord2s);
            sleepList.setAdapter(sleepDataAdapter);
        }
    }

    class SleepDataAdapter extends BaseAdapter {

        List<SleepRecord2> items;

        public SleepDataAdapter(List<SleepRecord2> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are list positions, so the same id refers to a different record once the
            // list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The first use inflates a row and caches its TextView in the tag; recycled rows reuse
            // the cached holder instead of calling findViewById again.
            if (convertView == null) {
                convertView = LayoutInflater.from(SleepDataActivity.this)
                        .inflate(R.layout.item_sleep_data, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            SleepRecord2 item = items.get(position);
            // A null entry keeps whatever text the recycled row already showed.
            if (item != null) {
                viewHolder.titleText.setText(item.getDisplayText());
            }
            return convertView;
        }

        class ViewHolder {
            TextView titleText;
        }
    }
}
