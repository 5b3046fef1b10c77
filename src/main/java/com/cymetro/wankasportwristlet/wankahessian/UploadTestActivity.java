/*
 * Offers a test screen whose buttons post sample notifications and log DNS lookups. onClick picks
 * the action by the clicked view's id: two ids show notifications with fixed text under one shared
 * id, one shows an inbox-style notification, and one resolves several host names on a background
 * thread and logs every address.
 */
package com.cymetro.wankasportwristlet.wankahessian;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.AppConfig;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class UploadTestActivity extends BaseActivity {
    /**
     * Set in onCreate; the gps case in onClick relies on it having been set first.
     */
    private NotificationManager mManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_test);
        mManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public void onClick(View view){
        // Ids not listed here do nothing.
        switch (view.getId()){
            case R.id.dev_sleep:
                showNotify();
                break;
            case R.id.dev_sport:
                showNotif2y();
                break;
            case R.id.gps:

                Notification noti=new NotificationCompat.Builder(this).setStyle(new NotificationCompat.InboxStyle().setSummaryText("xxxxxxxxxx").setBigContentTitle("new"))
                        .setSmallIcon(R.drawable.ce_linkicon)
                        .build();
                // Notification id 1 differs from the 100866 used by the other two, so this one
                // does not replace them.
                mManager.notify(1,noti);
                break;
            case R.id.ip:
                // Lookups run on a new thread because Android rejects network access on the main
                // thread.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            // An UnknownHostException for one name skips the lookups after it; the
                            // configured service host is resolved last.
                            printAllHost("www.baidu.com");
                            printAllHost("www.google.com");
                            printAllHost(AppConfig.getHost());
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
        }
    }

    private void printAllHost(String host) throws UnknownHostException {
        // Every address the resolver returns is logged with its host name, so a host with several
        // addresses logs several lines.
        InetAddress addrs[] = InetAddress.getAllByName(host);
        for (InetAddress addr : addrs) {
            LogHelper.pp(addr.getHostName(), addr.getHostAddress());
        }
    }

    private void showNotify(){
        NotificationManager manager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses id 100866, the same as showNotif2y, so showing one replaces the other.
        manager.notify(100866, new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ce_linkicon)
                .setStyle(new NotificationCompat.InboxStyle()
                        .setBigContentTitle("上传数据到服务器出错")
                        .setSummaryText("当前系统时间大于服务器时间，上传数据到服务器出错"))
                .build());
    }

    private void showNotif2y(){
        NotificationManager manager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same id as showNotify, so it replaces that notification, here with BigTextStyle and long
        // title, summary and body text.
        manager.notify(100866, new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ce_linkicon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx")
                        .setBigContentTitle("上传数据到服务器出错上传数据到服务器出错上传数据到服务器出错上传数据到服务器出错上传数据到服务器出错上传数据到服务器出错")
                        .setSummaryText("当前系统时间大于服务器时间，数据不会在服务器保存当前系统时间大于服务器时间，数据不会在服务器保存当前系统时间大于服务器时间，" +
                                "数据不会在服务器保存当前系统时间大于服务器时间，数据不会在服务器保存当前系统时间大于服务器时间，数据不会在服务器保存"))
                .build());
    }
}
