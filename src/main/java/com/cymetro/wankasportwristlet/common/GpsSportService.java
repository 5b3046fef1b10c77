/*
 * Runs a foreground sport-tracking service that holds a partial wake lock, starts a location
 * provider and receives each fix in onLocation. Fixes that pass the filters in processLocation add
 * to the distance and calorie totals, are appended to the in-memory track and are saved through
 * GpsPointHelper under sessionId and the current pauseCount. Bound clients get the instance
 * through LocalBinder, register a LocationCallback and a tick listener, and call pauseSport,
 * resumeSport and stopSport. The paused flag, lastLocation and lastTime are shared between these
 * controls and the filter. If no fix is accepted within 10 seconds of creation, a
 * "gps_continue_sport" broadcast is sent.
 */
package com.cymetro.wankasportwristlet.common;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.gps.StopWatch;
import com.cymetro.wankasportwristlet.activity.gps.TrackPoint;
import com.cymetro.wankasportwristlet.activity.gps.map.MapFactory;
import com.cymetro.wankasportwristlet.activity.gps.map.provider.LocationProvider;
import com.cymetro.wankasportwristlet.sql.DeliverDatabase;
import com.cymetro.wankasportwristlet.sql.dao.GpsPointHelper;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.CalorieCalculator;
import com.cymetro.wankasportwristlet.util.LocationUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class GpsSportService extends Service implements LocationProvider.LocationCallback {

    /**
     * Set in onCreate and cleared in onDestroy; startSport checks it, so a start request while an
     * instance is alive sends no intent.
     */
    public static boolean running=false;

    private PowerManager.WakeLock wakeLock;

    private LocationProvider locationTracker;

    private LocationCallback callback;

    private String sessionId;
    private long startTime;
    private StopWatch sportTimer;
    private int sportType;

    private double totalDistance;

    private double totalCalories;

    private Location lastLocation;

    private long lastTime;

    private MotionDetector motionDetector;
    /**
     * Posted 10 s after onCreate and removed when the first fix is accepted or the service is
     * destroyed, so the broadcast only goes out if no fix passes the filters within that time.
     */
    private Runnable continueBroadcastTask=new Runnable() {
		@Override
		public void run() {
			Intent intent=new Intent("gps_continue_sport");
			sendBroadcast(intent);
		}
	};

    /**
     * Becomes false once totalDistance reaches the configured GPS goal and is not set back to true
     * afterwards.
     */
    private boolean initialPhase = true;


    private List<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

    public static void startSport(int sportId) {
    	if(!running) {
	        Intent intent = new Intent(App.getInstance(), GpsSportService.class);
	        intent.putExtra("sportType", sportId);
	        App.getInstance().startService(intent);
    	}
    }

    /**
     * Starts true, and onCreate sets it to false; while it is true, processLocation rejects every
     * fix.
     */
    private boolean paused = true;

    private Handler handler = new Handler();
    /**
     * Incremented on each pause and stored with every track point and saved point, so points
     * recorded after the second pause carry 2.
     */
    private int pauseCount = 0;



    /**
     * True until a fix passes every filter. While it is true, fixes less accurate than 1000 are
     * dropped early. Clearing it cancels the pending broadcast and switches the notification.
     */
    private boolean firstPointPending = true;

    public boolean isFirstPointPending() {
        return firstPointPending;
    }

    @Override
    public void onCreate() {
    	running=true;
        LogHelper.life();
        super.onCreate();

        // The wake lock is not reference counted, so the single release in onDestroy frees it.
        PowerManager pm = (PowerManager) getSystemService("power");
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getResources().getString(R.string.GSP_location));
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        this.paused = false;

        motionDetector = new MotionDetector(this);
        // This service is passed as the callback, so the provider delivers its fixes to
        // onLocation.
        locationTracker = MapFactory.createLocationProvider(this, this);
        locationTracker.start();

        showForegroundNotification(getResources().getString(R.string.search_gps), null);

        // Must exist before initSession, which starts it.
        sportTimer = new StopWatch(handler);

        initSession();
        handler.postDelayed(continueBroadcastTask,10*1000);
    }

    private void initSession() {
        //计时
        sportTimer.start();
        //业务初始化
        startTime = System.currentTimeMillis();
        // The user id string is followed by the start milliseconds, e.g. "42" and 5000 give
        // "425000".
        sessionId = App.getLoginUserId() + startTime;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.life();
        // A null intent comes from a system restart; the sport type then falls back to 1, as it
        // does when the extra is missing.
        if (intent == null) {
            sportType = 1;
            LogHelper.wGps(">>>>>", "服务可能被系统杀了");
        } else {
            sportType = intent.getIntExtra("sportType", 1);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        running=false;
        this.paused = true;
        LogHelper.life();
        super.onDestroy();
        // Tears down in order: stops fixes, releases the wake lock, stops the timer, drops the
        // pending broadcast, then closes the motion detector and database.
        this.locationTracker.stop();
        wakeLock.release();
        sportTimer.stop();
        handler.removeCallbacks(continueBroadcastTask);
        motionDetector.close();
        DeliverDatabase.closeDatabase();
    }

    public boolean isPaused() {
        return paused;
    }

    public class LocalBinder extends Binder {
        public GpsSportService getService() {
            return GpsSportService.this;
        }
    }

    public void resumeSport() {
        this.paused = false;
        sportTimer.start();
        showForegroundNotification(getResources().getString(R.string.sporting), getResources().getString(R.string.resume));
    }

    /**
     * Clearing lastLocation makes the first fix after resume count no distance or calories across
     * the paused gap.
     */
    public void pauseSport() {
        this.paused = true;
        this.sportTimer.stop();
        pauseCount++;
        this.lastLocation = null;
        showForegroundNotification(getResources().getString(R.string.in_the_pause), getResources().getString(R.string.paused));
    }

    /**
     * Setting paused rejects any fix arriving before stopSelf leads to onDestroy.
     */
    public void stopSport() {
        this.paused = true;
        this.stopSelf();
    }

    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Holds every fix delivered, including rejected and null ones; getLastLocation returns this
     * field, not lastLocation.
     */
    private Location currentLocation;
    /**
     * onLocationRejected fires only for fixes that reach processLocation and fail it; null and
     * (0,0) fixes return without either callback.
     */
    public interface LocationCallback {
        void onLocationAccepted(Location location);
        void onLocationRejected(Location location);
    }

    @Override
    public void onLocation(Location location) {
        this.currentLocation=location;
        LogHelper.wGps(LocationUtils.describeLocation(location),"静止："+ motionDetector.isMotionless());

        if (location == null) {
            LogHelper.wGps("L == null");
            return;
        }

        // Fixes whose latitude and longitude both round to 0 as floats are treated as having no
        // position and dropped without a callback.
        if (((float) location.getLatitude()) == 0 && ((float) location.getLongitude()) == 0) {
            LogHelper.wGps("0,0点");
            return;
        }

        if (!processLocation(location)) {
            if (this.callback != null) {
                this.callback.onLocationRejected(location);
            }
        }
    }


    // 暂停 / 过滤条件 / 距离计算 / 卡路里计算 / 轨迹采样 / 记录存储
    private boolean processLocation(Location currentLoc) {
        // Checks run in order: paused, first-fix accuracy over 1000, same coordinates as the last
        // accepted fix, an "isGps" extra of false (a missing key counts as GPS), then accuracy
        // over 75. A first fix at accuracy 500 passes the second check but fails the last.
        double currentSpeed;

        if (this.isPaused()) {
            LogHelper.wGps("已暂停");
            return false;
        } else if (isFirstPointPending() && currentLoc.getAccuracy() > 1000) {
            //第一个点精度大于1000则丢弃
            LogHelper.wGps("第一个点，精度大于1000");
            return false;

        } else if (null != lastLocation && currentLoc.getLatitude() == lastLocation.getLatitude() && currentLoc.getLongitude() == lastLocation.getLongitude()) {
            LogHelper.wGps("相同的点");
            return false;
        } else if (!currentLoc.getExtras().getBoolean("isGps", true)) {
            //判断是不是GPS定位
            LogHelper.wGps("不是GPS定位");
            return false;
        } else if (currentLoc.getAccuracy() > 75) {
            //判断精度
            LogHelper.wGps("经度不够");
            return false;
        }

        // Reached only by the first accepted fix.
        if (isFirstPointPending()) {
            firstPointPending = false;
            handler.removeCallbacks(continueBroadcastTask);
            showForegroundNotification(getResources().getString(R.string.sporting), getResources().getString(R.string.start_campaign));
        }

        // 开始处理有效的点
        currentSpeed = currentLoc.getSpeed();

        // With no previous fix, as at the start or right after a resume, the speed from the fix
        // itself is kept and no distance or calories are added.
        if (null != lastLocation) {

            double distanceMeters = locationTracker.distanceBetween(lastLocation, currentLoc);
            // Elapsed whole seconds since the previous accepted point, truncated, so 1999 ms gives
            // 1; the speed is then distance over seconds, e.g. 30 over 6 gives 5, and 0 when under
            // a second.
            long timeDifferenceSeconds = (System.currentTimeMillis() - lastTime) / 1000;
            // 计算当前速度
            currentSpeed=timeDifferenceSeconds==0?0:distanceMeters / timeDifferenceSeconds;



            //过滤静止点
            if(currentSpeed<10&&motionDetector.isMotionless()){
                // When this point is dropped, lastLocation and lastTime stay on the previous
                // point, and its distance is not counted.
                LogHelper.wGps("速度小于10且手机没动"+currentSpeed);
                return false;
            }

            // 计算总距离
            totalDistance += distanceMeters;

            // 计算GPS初始化阶段
            updateInitialPhase(totalDistance);

            // 计算卡路里
            totalCalories += CalorieCalculator.calculateCalories(60.0 * currentSpeed, timeDifferenceSeconds /*second*/, sportType);
        }

        // 轨迹点
        trackPoints.add(new TrackPoint(currentLoc.getLatitude(), currentLoc.getLongitude(), currentLoc.getAccuracy(), currentSpeed, pauseCount));


        // 使用数据库接收点，insert
        GpsPointHelper.savePoint(sessionId, pauseCount, currentLoc, currentSpeed);
        
        // Runs after the point has already been saved through GpsPointHelper.
        LocationUtils.trimList(trackPoints);

        // 接收通知
        if (this.callback != null) {
            // The callback runs before lastLocation moves to this fix.
            this.callback.onLocationAccepted(currentLoc);
        }
        // 处理结束 赋值
        lastLocation = currentLoc;
        // Taken after saving and notifying, so their time falls into the next interval.
        lastTime = System.currentTimeMillis();

        updateCurrentSpeed();

        return true;
    }

    private void updateInitialPhase(double totalDistance) {
        if (initialPhase) {
            if (totalDistance >= AppSettings.getInstance().getGpsGoal()) {
                initialPhase = false;
            }
        }
    }
    
    /**
     * Averages the speeds of the last five track points and only logs the result; with fewer than
     * five points nothing is logged.
     */
    public void updateCurrentSpeed(){
    	double average = 0.0;
        if (trackPoints != null && trackPoints.size() >= 5) {
            // Walks indexes size-1 down to size-5, which is exactly five entries to match the
            // division by 5.
            for (int i = trackPoints.size() - 1;
                    i >= (trackPoints.size() - 5); i--) {
            	average += trackPoints.get(i).getSpeed();
            }
            average /= 5;
            LogHelper.wSpeed("当前的速度是：" + average);
        }
    }

    public int getSportType() {
        return sportType;
    }

    public List<TrackPoint> getTrackPoints() {
        // Returns the live list, so callers see points added later.
        return trackPoints;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getTotalCalories() {
        return totalCalories;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void setTickListener(StopWatch.TickListener listener) {
        this.sportTimer.setTickListener(listener);
    }

    @SuppressLint("NewApi")
    private void showForegroundNotification(String contentTitle, String contentText) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_CANCEL_CURRENT replaces the earlier pending intent, and startForeground with the
        // same id 123 replaces the shown notification.
        PendingIntent intent = PendingIntent.getActivity(this, 123,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ce_linkicon).setTicker(contentText).setContentTitle(contentTitle).setContentIntent(intent).build();

        startForeground(123, notification);
    }

    public Location getLastLocation() {
        return currentLocation;
    }
}
