/*
 * Shows one row per device entry with a title and a colored status, choosing the strings from the
 * device type and whether the entry has an address. getView reads the entry and hands the type,
 * the bound flag and the row's two text views to updateStatus. updateStatus sets both texts and
 * the status color on every call, so recycled rows carry no old state.
 */
package com.cymetro.wankasportwristlet.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.model.BleDeviceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定设备列表的显示适配器
 */
public class BoundDeviceAdapter extends BaseAdapter {

    private List<BleDeviceEntity> devices = new ArrayList<BleDeviceEntity>();
    private LayoutInflater inflater;
    Context context;

    /**
     * Keeps the caller's list itself, not a copy as the constructor does, so later edits to it
     * show on the next redraw. It must not be null, since getCount calls size on it.
     */
    public void setDevices(List<BleDeviceEntity> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    public BoundDeviceAdapter(Context context, List<BleDeviceEntity> devices) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // A null list given to the constructor leaves the adapter empty.
        if (devices != null)
            this.devices.addAll(devices);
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
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bound_device, null);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        BleDeviceEntity device = devices.get(position);
        // An entry counts as bound when its address is neither null nor empty.
        updateStatus(device.getType(), !TextUtils.isEmpty(device.getAddress()), holder.titleText, holder.statusText);
        return convertView;
    }

    /**
     * Type 1 gets the wanka_310 or wanka_265 titles, and every other type gets the tizhicheng
     * titles. Bound entries get wanka_311 in gray_99; unbound ones get wanka_312 in red. For
     * example, type 2 with an empty address shows bangdingtizhicheng with wanka_312 in red.
     */
    private void updateStatus(int deviceType, boolean isBound, TextView titleText, TextView statusText) {
        if (isBound) {
            if (deviceType == 1) {
                titleText.setText(context.getString(R.string.wanka_310));
            } else {
                titleText.setText(context.getString(R.string.jiechutizhichengbangding));
            }
            statusText.setTextColor(context.getResources().getColor(R.color.gray_99));
            statusText.setText(context.getString(R.string.wanka_311));
        } else {
            if (deviceType == 1) {
                titleText.setText(context.getString(R.string.wanka_265));
            } else {
                titleText.setText(context.getString(R.string.bangdingtizhicheng));
            }
            statusText.setTextColor(context.getResources().getColor(R.color.red));
            statusText.setText(context.getString(R.string.wanka_312));
        }
    }

    static class ViewHolder {
        TextView titleText;
        TextView statusText;
    }
}
