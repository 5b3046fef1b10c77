/*
 * Lists devices on the upgrade screen. Each row has a product picture chosen by model, the device
 * name, and a status line. The status line shows an upgrade prompt when the device info says an
 * upgrade is needed; otherwise it shows a version label whose prefix depends on getDevNumberMsb.
 * Rows are recycled through an UpgradeViewHolder kept as the view tag.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.setting.DevListUpgradeActivity;

import java.util.ArrayList;
import java.util.List;

public class DevUpgradeListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<DevListUpgradeActivity.UpgradeItem> devices = new ArrayList<>();
    private Context context;

    /**
     * A null list is allowed here and leaves the adapter empty.
     */
    public DevUpgradeListAdapter(Context context, List<DevListUpgradeActivity.UpgradeItem> devices) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        if (devices != null) {
            this.devices.addAll(devices);
        }
    }

    /**
     * Unlike the constructor, this copies the list without a null check.
     */
    public void setDevices(List<DevListUpgradeActivity.UpgradeItem> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UpgradeViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dev_list_upgrade, null);
            vh = new UpgradeViewHolder();
            vh.titleText = (TextView) convertView.findViewById(R.id.tv_title);
            vh.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            vh.picImage = (ImageView) convertView.findViewById(R.id.iv_pic);
            convertView.setTag(vh);
        } else {
            vh = (UpgradeViewHolder) convertView.getTag();
        }
        DevListUpgradeActivity.UpgradeItem item = devices.get(position);
        Log.e("max", "当前设备信息_DevInfo:" + item.getDeviceInfo());
        // Models are compared exactly with equals, so only "K1", "K1MINI" and "SCALE" set a
        // picture. Any other value leaves the image view as it was.
        if ("K1".equals(item.getModel())) {
            vh.picImage.setImageResource(R.drawable.h1_photo);
        } else if ("K1MINI".equals(item.getModel())) {
            vh.picImage.setImageResource(R.drawable.l1_photo);
        } else if ("SCALE".equals(item.getModel())) {
            vh.picImage.setImageResource(R.drawable.scale_logo);
        }
        vh.titleText.setText(item.getName());
        // The status line is filled only for an enabled item that has device info; every other row
        // gets empty text.
        if (item.isEnabled() && item.getDeviceInfo() != null) {
            if (item.getDeviceInfo().isUpgradeNeeded()) {
                // The selected state is false for the upgrade prompt and true for a version label,
                // which lets the layout style the two differently.
                vh.contentText.setSelected(false);
                vh.contentText.setText(context.getResources().getString(R.string.likeshengji));
            } else {
                vh.contentText.setSelected(true);
                // The prefix follows the device number value: 14 gives "EU", 16 gives "RU", 18
                // gives "TR", and any other value gives none. For example, version "1.5" with 16
                // reads "RU V1.5".
                if (item.getDeviceInfo().getDevNumberMsb() == 14) {
                    vh.contentText.setText("EU V" + item.getDeviceInfo().getNowDeviceVersion());
                } else if (item.getDeviceInfo().getDevNumberMsb() == 16) {
                    vh.contentText.setText("RU V" + item.getDeviceInfo().getNowDeviceVersion());
                } else if (item.getDeviceInfo().getDevNumberMsb() == 18) {
                    vh.contentText.setText("TR V" + item.getDeviceInfo().getNowDeviceVersion());
                } else {
                    vh.contentText.setText("V" + item.getDeviceInfo().getNowDeviceVersion());
                }
            }
        } else {
            vh.contentText.setText("");
        }

        return convertView;
    }

    static class UpgradeViewHolder {
        ImageView picImage;
        TextView titleText;
        TextView contentText;
    }
}
