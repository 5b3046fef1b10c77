package com.cymetro.wankasportwristlet.common;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.util.AppSettings;

/**
 * 短信变化监听器
 */
public class SmsObserver extends ContentObserver {
    private Listener listener;
    private Context context;
    private Cursor cursor = null;
    /**
     * Watches the SMS store and triggers a heartbeat when the filtered inbox count grows.
     */
    private int lastCount = -1;

    public SmsObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    private Handler handler = new Handler();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

    }

    @Override
	public void onChange(boolean selfChange) {
        super.onChange(selfChange);
		try {
			Log.d("luxian", "sms DB change");
			// Counts inbox rows with type 1 and status -1. The order clause has no effect on a
			// single count row.
			cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "count(*)" }, "type=? and status=?", new String[] { "1", "-1" }, "date desc");
			if (cursor != null) {
				cursor.moveToFirst();
				// An empty cursor skips the compare, so the stored count stays as it was.
				if (cursor.isFirst()) {
					int count = 0;
					if (cursor.isNull(0)) {
						// A null count is stored as -1, so any later real count counts as growth.
						count = -1;
					} else {
						count = cursor.getInt(0);
					}
					int oldCount = AppSettings.getInstance().getSmsReceiveNum();
					// The count is stored even when it drops. For example, 3 to 2 sends no
					// heartbeat, but the next 2 to 3 does.
					AppSettings.getInstance().setSmsReceiveNum(count);
					// Equal or lower counts, such as deletions or read changes, send no heartbeat.
					if (count > oldCount) {
						App.sendDelayedHeartbeat(1000);
					}
				}
			}
			
        } catch (Exception e) {
           e.printStackTrace();
			Log.d("luxian", "sms DB exception" + e.toString());
        } finally {
            // The cursor is closed on every path, including when the query throws.
            if (null != cursor) {
                cursor.close();
            }
        }
    }
}
