/*
 * Shows a scale help page as a list of question titles with their answers. onCreate builds
 * thirteen HelpItem pairs from string resources, each title paired with its content string. The
 * list shows them in that order through HelpAdapter, which reuses row views and keeps each row's
 * text views in a holder stored as the view's tag.
 */
package com.cymetro.wankasportwristlet.activity.scale.family;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.R;

import java.util.ArrayList;
import java.util.List;

public class ScaleHelpActivity extends BaseActivity {
    ListView listView;

    /**
     * Filled once in onCreate; the adapter takes a copy, so later additions here do not reach the
     * list.
     */
    List<HelpItem> helpItems = new ArrayList<HelpItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scale_help);
        setTitle(getString(R.string.scales_help));

        // The order of these calls is the order of the rows.
        helpItems.add(new HelpItem(getString(R.string.shebeipingmuweihebuliang),
                getString(R.string.shebeipingmuweihebuliang_content)));
        helpItems.add(new HelpItem(getString(R.string.dianchinengyongduojiu),
                getString(R.string.dianchinengyongduojiu_content)));
        helpItems.add(new HelpItem(getString(R.string.weismwodeshoujilanyaheshebeilianbushang),
                getString(R.string.weismwodeshoujilanyaheshebeilianbushang_content)));
        helpItems.add(new HelpItem(getString(R.string.weismchengzhongguochengzhongzhonglianghuishanshuo),
                getString(R.string.weismchengzhongguochengzhongzhonglianghuishanshuo_content)));
        helpItems.add(new HelpItem(getString(R.string.weiheyaoguangjiaoceshi),
                getString(R.string.weiheyaoguangjiaoceshi_content)));
        helpItems.add(new HelpItem(getString(R.string.weismrenchengzhongshiyitiandeshujuhuibuyiyang),
                getString(R.string.weismrenchengzhongshiyitiandeshujuhuibuyiyang_content)));
        helpItems.add(new HelpItem(getString(R.string.weismfangzaibutongdedimianshangchengzhonghuibuyiyang),
                getString(R.string.weismfangzaibutongdedimianshangchengzhonghuibuyiyang_content)));
        helpItems.add(new HelpItem(getString(R.string.dianliutongguorentihuibuhuiyouweixian),
                getString(R.string.dianliutongguorentihuibuhuiyouweixian_content)));
        helpItems.add(new HelpItem(getString(R.string.weiheweimansuiyouxiezhibiaoceshibuchulai_18),
                getString(R.string.weiheweimansuiyouxiezhibiaoceshibuchulai_content_18)));
        helpItems.add(new HelpItem(getString(R.string.weiheweimansuiyouxiezhibiaoceshibuchulai),
                getString(R.string.weiheweimansuiyouxiezhibiaoceshibuchulai_content)));
        helpItems.add(new HelpItem(getString(R.string.shifoushiheyufushiyong),
                getString(R.string.shifoushiheyufushiyong_content)));
        helpItems.add(new HelpItem(getString(R.string.yitaichengheduotaishoujihuozhepingbanlianjie),
                getString(R.string.yitaichengheduotaishoujihuozhepingbanlianjie_content)));
        helpItems.add(new HelpItem(getString(R.string.shiyongshizhuyishixiang),
                getString(R.string.shiyongshizhuyishixiang_content)));

        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new HelpAdapter(this, helpItems));
    }

    public class HelpAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Filled by addAll from the given list, so the caller's list can change without affecting
         * the rows; a null list leaves it empty.
         */
        private List<HelpItem> items = new ArrayList<HelpItem>();
        Context context;

        public HelpAdapter(Context context, List<HelpItem> items) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            if (items != null)
                this.items.addAll(items);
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
            // Rows have no ids of their own, so the position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HelpViewHolder holder;

            // A new row is inflated only when no recycled view is offered; its text views are
            // looked up once and kept in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_scale_help, null);

                holder = new HelpViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);

                convertView.setTag(holder);
            } else {
                // A recycled row gives back the holder saved when it was created, so the lookups
                // are skipped.
                holder = (HelpViewHolder) convertView.getTag();
            }

            // Text is set on every call because a recycled row still shows its previous item.
            HelpItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.contentView.setText(item.content);

            return convertView;
        }

        class HelpViewHolder {
            TextView titleView;
            TextView contentView;
        }
    }

    /**
     * A plain title and content pair whose fields the adapter reads directly.
     */
    class HelpItem {
        String title;
        String content;

        public HelpItem(String title, String content) {
            super();
            this.title = title;
            this.content = content;
        }
    }
}
