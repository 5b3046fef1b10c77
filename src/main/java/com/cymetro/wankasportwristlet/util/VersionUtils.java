/*
 * Bound Android service that downloads an update package and hands it to the system installer. A
 * client binds, gets the service through LocalBinder, may register a ProgressListener, and then
 * calls downloadApk. That method streams the URL into updata.apk in the apk cache folder while
 * updating a progress notification. Afterwards it either opens the install screen or posts a
 * message whose handler shows a network-failure toast. Callers can poll the public downloading,
 * progress and totalBytes fields during a download, and clearing the static running flag stops the
 * read loop.
 */
package com.cymetro.wankasportwristlet.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cymetro.common.util.FileUtils;
import com.cymetro.wankasportwristlet.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VersionUtils extends Service {
    private static VersionUtils instance;
    /**
     * Static, so it applies to every instance; once cleared it stays false until something sets it
     * back.
     */
    public static boolean running = true;
    /**
     * onProgress(int) receives the total size once before reading, and onProgress(long) receives
     * the running byte count after each chunk; Java overloading picks the overload from the
     * argument type.
     */
    public interface ProgressListener{
        void onProgress(int progress);
        void onProgress(long progress);
    }
    /**
     * 获取版本号
     */
    public String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException to the caller instead of falling back to a default.
        return context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionName;
    }
    ProgressListener progressListener;
    public void setProgressListener(ProgressListener listener){
        progressListener=listener;
    }

    public boolean downloading;
    public int progress;
    public int totalBytes;

    /**
     * 下载升级文件
     */
    public   File downloadApk(String downloadUrl ) {
        // Blocks on network and file I/O, so it must run off the main thread. When external
        // storage is not mounted it returns null without downloading. Otherwise it returns the
        // file object, or null if a failure came before the file was created.
        File apkFile = null;
        boolean fail = false;
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            downloading = true;
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            BufferedInputStream buffer = null;
            try {
                Log.i("hana", downloadUrl);
                URL url = new URL(downloadUrl);
                //创建连接
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                // getContentLength is -1 when the server sends no length; the progress formula
                // below turns that case into 0.
                totalBytes = conn.getContentLength();
                if (progressListener != null){
                    progressListener.onProgress(totalBytes);
                }

                int lastProgress = 0;
                long downloadedLength = 0;
                NotificationHelper2.getInstance(this).show();
                inputStream = conn.getInputStream();
                apkFile = new File(FileUtils.getCacheFile("apk"), "updata.apk");
                fileOutputStream = new FileOutputStream(apkFile);
                buffer = new BufferedInputStream(inputStream);
                byte[] bytes = new byte[1024];
                int len;
                int i = 0;
                // Reads 1 KB chunks until the end of the stream or until running is cleared.
                while (running && (len = buffer.read(bytes)) != -1) {
                    fileOutputStream.write(bytes, 0, len);
                    downloadedLength += len;
                    if (progressListener != null){
                        progressListener.onProgress(downloadedLength);
                    }
                    // 每读100次更新一次通知进度
                    if (i++ % 100 == 0) {
                        // The percentage is computed in long arithmetic so large files do not
                        // overflow; e.g. 51200 of 102400 bytes gives 50. The notification is
                        // updated only when the value rises.
                        progress= totalBytes > 0 ? (int) (downloadedLength *100/ totalBytes) : 0;
                        if (progress>lastProgress){
                            lastProgress=progress;
                            NotificationHelper2.getInstance(this).updateProgress(progress);
                        }
                    }
                }
                // Repeats the calculation after the loop because the last chunks usually fall
                // between the every-100th-read updates.
                progress= totalBytes > 0 ? (int) (downloadedLength *100/ totalBytes) : 0;
                if (progress>lastProgress){
                    lastProgress = progress;
                    NotificationHelper2.getInstance(this).updateProgress(progress);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                fail = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                fail = true;
            } catch (IOException e) {
                e.printStackTrace();
                fail = true;
            } finally {
                // Each close is wrapped separately, so a failure closing the output file still
                // lets the input streams and the connection be released.
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                } catch (Exception e) {
                }
                try {
                    if (buffer != null) buffer.close();
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {
                }
                if (conn != null) conn.disconnect();
            }
            // Reset before the install or failure step, so pollers see the download as finished.
            downloading = false;
            //下载时断网
            if (fail){
                // The handler ignores the message code and always shows the network-break toast;
                // posting the message moves the Toast onto the handler's thread.
                handler.sendEmptyMessage(11);
            }else
            installApk(apkFile,this);
            NotificationHelper2.getInstance(this).cancel();
        } else {
            downloading = false;
        }
        return apkFile;
    }

    /**
     * Created while the service object is constructed, so it is bound to that thread's Looper,
     * which for a service is the main thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(VersionUtils.this,R.string.AboutDeviceUpgrade_netbreak, Toast.LENGTH_LONG).show();
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
    }


    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets a client in the same process reach this service object directly after binding.
     */
    public class LocalBinder extends Binder {
        public VersionUtils getService() {
            return VersionUtils.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //安装
    public void installApk(File file, Context context) {
        // Opens the package installer through an ACTION_VIEW intent with the APK MIME type.
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // Needed because the activity is started from a service context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
