/*
 * Drives the GPS workout screen: a map with the live track, a data panel for distance, speed,
 * calories, time and goal, and slide controls that start, pause and finish a session run by
 * GpsSportService. When a session is running or gets started, the fragment binds to that service.
 * Once connected, it redraws the stored track, restores the sport type and pause state, and
 * registers itself as the location and tick listener, so each fix and each stopwatch tick comes
 * back through onLocationAccepted, onLocationRejected and onTick. The map presenter must exist
 * before binding, which is why onCreateView calls initMap before bindSportService. Finishing
 * either saves a section record and opens its detail screen or deletes the points, then unbinds.
 */
package com.cymetro.wankasportwristlet.activity.gps;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.analysis.DistanceFormatter;
import com.cymetro.wankasportwristlet.activity.devsport.GoalSettingActivity;
import com.cymetro.wankasportwristlet.activity.gps.map.MapFactory;
import com.cymetro.wankasportwristlet.activity.gps.map.MapFragment;
import com.cymetro.wankasportwristlet.activity.gps.map.MapPresenter;
import com.cymetro.wankasportwristlet.activity.gps.map.TrackRenderer;
import com.cymetro.wankasportwristlet.activity.gps.map.provider.LocationProvider;
import com.cymetro.wankasportwristlet.activity.history.HistoryGpsDetailActivity;
import com.cymetro.wankasportwristlet.voice.VoicePlayer;
import com.cymetro.wankasportwristlet.common.GpsSportService;
import com.cymetro.wankasportwristlet.model.SportSection;
import com.cymetro.wankasportwristlet.sql.dao.GpsDaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.dao.GpsPointHelper;
import com.cymetro.wankasportwristlet.sql.dao.SportSectionDao;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.BiMap;
import com.cymetro.wankasportwristlet.util.BufferedHandler;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.DialogHelper;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.LocationUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.DragLayout;
import com.cymetro.wankasportwristlet.view.ViewSizeHelper;

import java.text.NumberFormat;

/**
 * Implements the listeners it hands out: animator, clicks, the left/right pause-finish slider,
 * stopwatch ticks, the start slider and service location callbacks, so views and the service call
 * straight back into this instance.
 */
public class GpsSportFragment extends Fragment implements Animator.AnimatorListener,
        View.OnClickListener, LeftRightSlideView.SlideListener,
        StopWatch.TickListener, SlideContracts.SlideCallback, GpsSportService.LocationCallback {

    public GpsSportFragment() {
        LogHelper.life();
    }

    private MapLayout mapLayout;
    private ViewGroup clipContainer;
    private RelativeLayout dataBarLayout;
    private RelativeLayout dataLayout; // 数据窗口
    private RelativeLayout sportTypeLayout; // 顶部的运动类型窗口
    private DragLayout dragLayout; // 用于屏蔽侧边栏滑动


    private TextView distanceText;
    private TextView speedText;
    private TextView calorieText;
    private TextView gpsSignalText;
    private TextView timeText;
    private TextView goalText;

    private TextView setGoalText;

    private TextView dataBarDistanceText;
    private TextView dataBarSpeedText;
    private TextView dataBarTimeText;
    private FrameLayout mapFrameLayout; // 地图区域的父控件，切换全屏模式时用于获取地图原始大小

    private Button fullScreenButton;
    private Button pauseButton;
    private Button completeButton;

    private Button locationFollowButton;

    // 运动类型切换
    private RadioGroup sportTypeGroup;
    /**
     * Maps radio button view ids to sport type codes in both directions; bindViews fills it with
     * walk 2, run 1 and cycle 3, and getSportType and setSportType read it.
     */
    private BiMap<Integer, Integer> sportTypeIds; // 单选按钮id与运动类型的对应关系



    // slide control
    SlideContracts.SlideController startControlView;
    /**
     * Holds the animator that brings the data panel back when leaving full screen, so
     * onAnimationEnd can tell it apart from the other animations.
     */
    private ObjectAnimator dataAnimator;
    private View actionBarView;
    private View tabsView;
    private View lineView;

    /**
     * Measured from android.R.id.content the first time full screen is toggled, not from the
     * action bar, and used as the map height in full-screen mode.
     */
    private int actionBarHeight;

    /**
     * File path returned by ImageUtils.compressToPath for the last composed map snapshot.
     */
    private String snapshotPath;

    /**
     * Voice player plus the user id and sport mode passed to each announcement; initDataStore sets
     * them again on every onResume, with user id 0 and mode 1.
     */
    VoicePlayer dataStore;
    int userId;
    int sportMode;

    /**
     * Carries fixes from the fallback location provider set up in initMap; onPause calls pause and
     * onResume calls flush on it, and shouldQueue returning true marks every message as eligible
     * for queueing.
     */
    private BufferedHandler locationHandler = new BufferedHandler() {
        @Override
        protected boolean shouldQueue(Message msg) {
            return true;
        }

        @Override
        protected void dispatch(Message msg) {
            switch (msg.what) {
                // Message 1 carries a Location and centres the map on it at zoom 19 once the
                // presenter exists.
                case 1: {
                    if(mapController!=null) {
                        Location loc =((Location) msg.obj);
                        mapController.zoomToPoint(LocationUtils.toGpsPoint(loc),
                                19, false);
                    }

                    break;
                }
            }
        }
    };

    private MapFragment mapFragment;
    private MapPresenter mapController;
    private GpsSportService sportService;
    private TrackRenderer trackOverlay;
    /**
     * Set only by the fallback provider in initMap; followLocation and unfollowLocation zoom to it
     * when it is present.
     */
    private Location lastLocation;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogHelper.pp("绑定成功：", name, service);
            // The service is used only once initMap has created the presenter; without it the
            // binding is dropped at once, because every following step draws on the map.
            if (mapController != null) { // 地图已经准备完毕
                sportService = ((GpsSportService.LocalBinder) service).getService();
                // Clears the map, then redraws the position and the full track kept by the
                // service, so a recreated view shows the session so far.
                mapController.clear();
                mapController.updateMyLocation(sportService.getLastLocation());
                trackOverlay.drawTrack(sportService.getTrackPoints(), sportService.getSportType());

                // If the map has not loaded yet, the load listener in initMap performs the same
                // fit, animated, when it fires.
                if(mapController.isMapLoaded()) {
                    //第一次打开的时候画一下
                    mapController.moveToPoints(sportService.getTrackPoints(), false);
                }

                updateStats(sportService.getLastLocation(), sportService.getTotalDistance(),
                        sportService.getTotalCalories());
                setSportType(sportService.getSportType());
                updateSportTypeButtons();
                // A running session hides the start slider and the goal link, then mirrors the
                // service's pause state on the pause button text and the pause/finish slider.
                startControlView.slideOut(true);
                setGoalText.setVisibility(View.GONE);
                if (!sportService.isPaused()) {
                    pauseButton.setText(getString(R.string.wanka_82));
                    pauseStopView.showPauseState();
                }
                else {
                    pauseStopView.showContinueState();
                    pauseButton.setText(Html.fromHtml(getString(R.string.wanka_276)));
                }
                // Registering here routes the service's location and tick callbacks to this
                // fragment; onDestroyView clears both before unbinding.
                sportService.setCallback(GpsSportFragment.this);
                sportService.setTickListener(GpsSportFragment.this);
            } else {
                unbindSportService();
            }

        }
    };

    /**
     * Last displayed values kept as formatted strings; saveSportData parses them back into numbers
     * for the voice summary, and resetData restores these defaults.
     */
    private String distanceValue = "0.00";
    private String calorieValue = "0.0";
    private String goalValue = "5.00";
    private String speedValue = "0.0";
    private int elapsedSeconds = 0;

    /**
     * Flipped on each toggleFullScreen call; true while the bars are translated off screen.
     */
    private boolean fullScreen = false;

    /**
     * Looks up the views, swaps in imperial labels when needed and wires click and slide
     * callbacks; it must run before resetData, initMap and any binding, since those use the fields
     * it assigns.
     */
    private void bindViews(View rootView) {
        sportTypeGroup = (RadioGroup) ViewUtils.findView(rootView,
                R.id.radio_group_layout);
        sportTypeIds = new BiMap<Integer, Integer>();
        sportTypeIds.put(R.id.btn_walk, 2);
        sportTypeIds.put(R.id.btn_run, 1);
        sportTypeIds.put(R.id.btn_cycle, 3);

        mapLayout = ViewUtils.findView(rootView, R.id.map_layout);
        fullScreenButton = ViewUtils.findView(rootView, R.id.btn_full_screen);
        clipContainer = ViewUtils.findView(rootView, R.id.clip_container);
        startControlView = ViewUtils.findView(rootView, R.id.control_start_layout);
        pauseButton = ViewUtils.findView(rootView, R.id.control_pause);
        completeButton = ViewUtils.findView(rootView, R.id.control_complete);

        dataBarLayout =ViewUtils. findView(rootView, R.id.data_bar_layout);
        dataLayout =ViewUtils. findView(rootView, R.id.data_layout);
        sportTypeLayout = ViewUtils.findView(rootView, R.id.sport_type_layout);
        distanceText =  ViewUtils.findView(rootView, R.id.data_distance);
        timeText =  ViewUtils.findView(rootView, R.id.data_time);
        speedText =ViewUtils. findView(rootView, R.id.data_speed);
        gpsSignalText =ViewUtils. findView(rootView, R.id.data_gps_signal);
        calorieText =ViewUtils. findView(rootView, R.id.data_calorie);
        goalText =ViewUtils. findView(rootView, R.id.data_goal);
        dataBarDistanceText =ViewUtils. findView(rootView, R.id.data_bar_distance);
        dataBarTimeText =ViewUtils. findView(rootView, R.id.data_bar_time);
        dataBarSpeedText = ViewUtils.findView(rootView, R.id.data_bar_speed);
        locationFollowButton =ViewUtils. findView(rootView, R.id.btn_loc_follow);
        mapFrameLayout = ViewUtils.findView(rootView, R.id.map_frame_layout);
        setGoalText =ViewUtils. findView(rootView, R.id.set_goal);

        // In imperial mode the metric labels from the layout are replaced with mile versions, with
        // distance and speed shown as zero; metric mode keeps the layout's own texts.
        if(App.isImperialUnit()) {
            distanceText.setText("0.00" + getString(R.string.mile));

            ViewUtils.<TextView>findView(rootView, R.id.data_speed_unit).setText(
                    getString(R.string.mile) + "/Hora");

            ViewUtils.<TextView>findView(rootView, R.id.data_goal_unit).setText(
                    getString(R.string.mile));

            dataBarDistanceText.setText(HtmlFormatter.formatHtml(
                    R.string.data_bar_distance_mile, 0f));
            dataBarSpeedText.setText(HtmlFormatter.formatHtml(
                    R.string.data_bar_speed_mile, 0.00));
        }


        fullScreenButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        locationFollowButton.setOnClickListener(this);
        setGoalText.setOnClickListener(this);

        completeButton.setText(Html.fromHtml(getString(R.string.wanka_75)));

        // This fragment receives both the start slider's completion and the pause/finish slider's
        // events.
        startControlView.setCallback(this);

        pauseStopView = ViewUtils.findView(rootView, R.id.pause_stop_layout);
        pauseStopView.setCallback(this);
    }

    /**
     * Takes the presenter from the child map fragment, builds the track renderer on it, follows
     * location by default and installs the map-loaded listener; onServiceConnected depends on
     * mapController being set here.
     */
    private void initMap() {
        mapFragment = (MapFragment) getChildFragmentManager().
                findFragmentById(R.id.map_fragment);
        mapController = mapFragment.getPresenter();

        trackOverlay = new TrackRenderer(mapController);

        mapLayout.setOnTouchMoveListener(new MapLayout.TouchMoveListener() {
            @Override
            public void onTouchMove(float dX, float dY) {

                // Dragging the map while following turns following off, so tracking does not pull
                // the view back under the user's pan.
                if(locationFollowButton.isSelected()) {
                    unfollowLocation();
                }
            }
        });

        followLocation();

        // When the map finishes loading, a bound session's track is fitted into view with
        // animation.
        mapController.setMapLoadedListener(new MapPresenter.OnMapLoadedListener() {
            @Override
            public void onLoaded() {
                //如果绑定服务成功，画一下地图
                if(mapController!=null)  {
                    if(sportService!=null) {
                        mapController.moveToPoints(sportService.getTrackPoints(), true);
                    }
                }

                // When the map fragment found no stored last location, this provider feeds
                // lastLocation and the centring handler.
                if(!mapFragment.isLocated()) {
                    // Started only when the map fragment has no location of its own; each fix is
                    // stored in lastLocation, saved through GpsPointHelper and posted as message 1
                    // to locationHandler.
                    LocationProvider provider = MapFactory.createLocationProvider(getActivity(),new LocationProvider.LocationCallback() {

                        @Override
                        public void onLocation(Location location) {
                            lastLocation = location;
                            GpsPointHelper.savePoint("", 0, location, 0.0);
                            locationHandler.obtainMessage(1, location).sendToTarget();
                        }
                    });
                    provider.restart();
                }

            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Counterpart to the flush call in onResume.
        locationHandler.pause();
    }

    /**
     * Clears only the four text views of the data panel; the cached strings are left as they are,
     * unlike resetData, which clears those and touches no views.
     */
    private void resetDisplay() {
        timeText.setText("00:00:00");
        distanceText.setText("0.00");
        speedText.setText("0.0");
        calorieText.setText("0.0");
    }

    /**
     * Order matters here: views are bound first, then defaults, then the map, and only then a
     * running session is bound, because onServiceConnected needs both the views and the presenter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.life();
        View layout = inflater.inflate(R.layout.fragment_gps_sport, container, false);
        bindViews(layout);
        resetData();
        initMap();
        // When a session is already running, for example after the fragment is recreated, the
        // start slider is hidden at once and the service is rebound to restore the display.
        if(GpsSportService.running) {
            startControlView.hideContent();
            bindSportService();
        }
        return layout;
    }

    private void initDataStore() {
        dataStore = VoicePlayer.getInstance();
        dataStore.init(getActivity());
        userId = 0;
        sportMode = 1;
    }

    /**
     * Forwards touches on the activity's main container to mapLayout and registers the map and
     * both slider layouts as ignored views of the activity's DragLayout when it exists;
     * onDestroyView removes the same three ids.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dragLayout = ViewUtils.findView(getActivity(), R.id.dl);
        ViewUtils.findView(getActivity(), R.id.container_main).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return mapLayout.dispatchTouchEvent(event);
                    }
                }
        );
        if(dragLayout !=null) {
            dragLayout.addIgnoredView(R.id.map_layout);
            dragLayout.addIgnoredView(R.id.control_start_layout);
            dragLayout.addIgnoredView(R.id.pause_stop_layout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initDataStore();
        // Announcements happen only while the voice switch setting is on; it is read again on each
        // resume, so a change in settings takes effect on return.
        isRecording = AppSettings.getInstance().isVoiceSwitch();

        // The goal is stored in metres: 5000 becomes "5.00", converted to miles first in imperial
        // mode. It is reloaded here so a goal changed in GoalSettingActivity shows on return.
        if(App.isImperialUnit()) {
            goalValue = String.format("%.2f",
                    DistanceFormatter.toMiles(AppSettings.getInstance().getGpsGoal() / 1000.0));
        }
        else {
            goalValue = String.format("%.2f", AppSettings.getInstance().getGpsGoal() / 1000.0);
        }
        goalText.setText(goalValue);

        Log.d("rd62", "onResume");

        locationHandler.flush();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Callbacks are cleared before unbinding, so the service no longer calls into views that
        // are being destroyed.
        if(sportService!=null) {
            sportService.setCallback(null);
            sportService.setTickListener(null);
             unbindSportService();
        }

        if(dragLayout !=null) {
            dragLayout.removeIgnoredView(R.id.map_layout);
            dragLayout.removeIgnoredView(R.id.control_start_layout);
            dragLayout.removeIgnoredView(R.id.pause_stop_layout);
        }
    }

    /**
     * Logs the old display strings, then resets them and elapsedSeconds; goal gets a placeholder
     * here and its real value in onResume.
     */
    private void resetData() {
        LogHelper.pp("界面上显示的数据", distanceValue, calorieValue, goalValue,
                speedValue, elapsedSeconds);
        distanceValue = "0.00";
        calorieValue = "0.0";
        // 目标值的实际加载放在onResume中
        goalValue = "5.00";
        speedValue = "0.0";
        elapsedSeconds = 0;
    }

    @Override
    public void onLocationAccepted(Location location) {
            mapController.updateMyLocation(location);
            trackOverlay.drawTrack(sportService.getTrackPoints(), getSportType());
            updateStats(location, sportService.getTotalDistance(),
                    sportService.getTotalCalories());
    }

    @Override
    public void onLocationRejected(Location location) {
        mapController.updateMyLocation(location);
        gpsSignalText.setText(String.format(
                this.getActivity().getString(R.string.wanka_277),
                this.getActivity().getString(
                        location.getExtras().getInt("gpsNum") > 5 ? R.string.wanka_278
                                : R.string.wanka_279)));
    }

    /**
     * Formats the distance in metres and the calories for the panel and the data bar; the GPS line
     * is refreshed only when a location is given, and its extras must then hold gpsNum.
     */
    private void updateStats(Location location, double distance,
                             double calories) {

        // Below 10 m, calories show as 0, matching the 10 m threshold stopSport uses to decide
        // whether to keep a record.
        if (distance < 10) {
            calories = 0;// 距离小于10时显示为0
        }

        // Service calories are divided by 1000 for display, so 45300 shows as "45.3".
        calorieValue = String.format("%.1f", calories / 1000);

        if(App.isImperialUnit()) {
            distanceValue = String.format("%.2f", DistanceFormatter.toMiles(distance / 1000));
            distanceText.setText(distanceValue + getString(R.string.mile));

            dataBarDistanceText.setText(HtmlFormatter.formatHtml(R.string.data_bar_distance_mile,
                    DistanceFormatter.toMiles(distance / 1000)));
        }
        else {
            // For example, 2340 m gives "2.34" followed by the wanka_95 unit string; the data bar
            // gets the unrounded kilometre value through HtmlFormatter.
            distanceValue = String.format("%.2f", distance / 1000);
            distanceText.setText(distanceValue + getString(R.string.wanka_95));
            dataBarDistanceText.setText(HtmlFormatter.formatHtml(R.string.data_bar_distance,
                    distance / 1000));
        }

        calorieText.setText(calorieValue);

        if (location != null) {
            gpsSignalText.setText(String.format(this.getActivity().getString(R.string.wanka_277), this
                    .getActivity().getString(
                            location.getExtras().getInt("gpsNum") > 5 ? R.string.wanka_278
                                    : R.string.wanka_279)));

        }
    }

    /**
     * Reads the checked radio button and maps its id to a sport type code through sportTypeIds.
     */
    private int getSportType() {
        return sportTypeIds.getValueByKey(sportTypeGroup.getCheckedRadioButtonId());
    }

    /**
     * Checks the radio button registered for the given sport type code.
     */
    private void setSportType(int sportType) {
        sportTypeGroup.check(sportTypeIds.getKeyByValue(sportType));
    }

    // ---------------------Timer callbacks--------
    @Override
    public void onTick(StopWatch stopWatch, String formattedTime) {
        elapsedSeconds = stopWatch.getElapsedSeconds();
        timeText.setText(formattedTime);
        dataBarTimeText.setText(HtmlFormatter.formatHtml(R.string.data_bar_time,
                formattedTime));

        // Speed is computed only with a bound session and a nonzero elapsed time, which avoids
        // dividing by zero before the first second.
        if (sportService != null && stopWatch.getElapsedSeconds() != 0) {
            // Total metres over elapsed seconds gives m/s, and multiplying by 3.6 gives km/h: 1500
            // m in 600 s is 2.5 m/s, shown as "9.0". Imperial mode converts this figure with
            // DistanceFormatter.toMiles.
            double speed = sportService.getTotalDistance()
                    / stopWatch.getElapsedSeconds() * 3.6;// km/h

            if(App.isImperialUnit()) {
                speed = DistanceFormatter.toMiles(speed);
            }

            speedValue = String.format("%.1f", speed);
            speedText.setText(speedValue);

            if(App.isImperialUnit()) {
                dataBarSpeedText.setText(HtmlFormatter.formatHtml(
                        R.string.data_bar_speed_mile, speed));
            }
            else {
                dataBarSpeedText.setText(HtmlFormatter.formatHtml(
                        R.string.data_bar_speed, speed));
            }
        }

    }

    /**
     * With no bound service, every radio button is enabled; during a session only the checked one
     * stays enabled, so the sport type cannot change mid-session. Children that are not
     * RadioButtons are skipped.
     */
    private void updateSportTypeButtons() {
        boolean idle = sportService == null;

        for (int i = 0; i < sportTypeGroup.getChildCount(); i++) {
            if (sportTypeGroup.getChildAt(i) instanceof RadioButton) {

                RadioButton radioButton = (RadioButton) sportTypeGroup
                        .getChildAt(i);
                radioButton.setEnabled(idle || radioButton.isChecked());
            }
        }
    }

    // ---------------------UI Action callbacks--------
    boolean isRecording = false;

    @Override
    public void onClick(View v) {
        // The follow button's own selected state decides whether the click follows or stops
        // following.
        switch (v.getId()) {

            case R.id.btn_full_screen:
                toggleFullScreen();
                break;
            case R.id.btn_loc_follow: {
                if(!v.isSelected()) {
                    followLocation();
                }
                else {
                    unfollowLocation();
                }
                break;
            }
            case R.id.set_goal:
                startActivity(new Intent(getActivity(), GoalSettingActivity.class));
                break;
            case R.id.control_pause:
                togglePauseSport();
                break;

            case R.id.control_complete:
                stopSport(false);
                break;
            case R.id.control_start:
                startSport();
                break;
        }
    }

    /**
     * Sends the session summary to the voice player when voice is on. It parses the displayed
     * distance, speed and calorie strings back with the default locale's NumberFormat and adds
     * elapsedSeconds; any exception is printed and ignored, so finishing the session still
     * completes.
     */
    private void saveSportData() {
        try {
            if (isRecording) {
                NumberFormat numberFormat = NumberFormat.getInstance();
                double distance = numberFormat.parse(distanceValue).doubleValue();
                double speed = numberFormat.parse(speedValue).doubleValue();
                double calories = numberFormat.parse(calorieValue).doubleValue();
                dataStore.announceSummary(userId, sportMode, distance, elapsedSeconds, speed, calories);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the activity views once, then flips fullScreen and animates. Entering moves the
     * action bar and sport type bar up by their combined height, moves the data panel and tabs
     * down by theirs and shows the compact data bar. Leaving animates everything back to 0.
     */
    private void toggleFullScreen() {

        if (actionBarView == null || tabsView == null) {
            actionBarView = ViewUtils.findView(getActivity(), R.id.actionbar);
            tabsView =ViewUtils. findView(getActivity(), android.R.id.tabs);
            lineView =ViewUtils. findView(getActivity(), R.id.line_one_px);

            View contentView =ViewUtils. findView(getActivity(), android.R.id.content);

            actionBarHeight = contentView.getHeight();
        }

        // Lets children of the clip container's parent draw outside its bounds, so the translated
        // views stay visible while they move.
        View parent = (View) clipContainer.getParent();
        ((ViewGroup) parent).setClipChildren(false);

        fullScreen = !fullScreen;

        if (fullScreen) {
            fullScreenButton.getBackground().setLevel(1);

            // The map takes the content view's height while the surrounding bars are moved away.
            new ViewSizeHelper(mapLayout).setHeight(actionBarHeight);
            // 自定义高度处理结束

            ObjectAnimator.ofFloat(actionBarView, "TranslationY",
                    -actionBarView.getHeight() - sportTypeLayout.getHeight())
                    .start();

            ObjectAnimator.ofFloat(mapLayout, "TranslationY",
                    -actionBarView.getHeight()).start();

            ObjectAnimator.ofFloat(sportTypeLayout, "TranslationY",
                    -actionBarView.getHeight() - sportTypeLayout.getHeight())
                    .start();

            ObjectAnimator.ofFloat(dataLayout, "TranslationY",
                    dataLayout.getHeight() + tabsView.getHeight()).start();

            ObjectAnimator.ofFloat(tabsView, "TranslationY",
                    dataLayout.getHeight() + tabsView.getHeight()).start();

            dataBarLayout.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.GONE);
        } else {
            fullScreenButton.getBackground().setLevel(0);

            // 自定义的高度处理
            new ViewSizeHelper(mapLayout).setHeight(mapFrameLayout.getHeight());
            // 自定义高度处理结束

            ObjectAnimator.ofFloat(actionBarView, "TranslationY", 0).start();

            ObjectAnimator.ofFloat(mapLayout, "TranslationY", 0).start();
            ObjectAnimator.ofFloat(sportTypeLayout, "TranslationY", 0).start();
            // Stored in dataAnimator with this fragment as listener, so onAnimationEnd can
            // identify it.
            dataAnimator = ObjectAnimator.ofFloat(dataLayout,
                    "TranslationY", 0);
            dataAnimator.addListener(this);
            dataAnimator.start();

            ObjectAnimator.ofFloat(tabsView, "TranslationY", 0).start();

            dataBarLayout.setVisibility(View.GONE);
            lineView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stops the service session. Unless abandoned, sessions of at least 10 m are saved as a
     * SportSection, marked done for today, shown in HistoryGpsDetailActivity and summarised by
     * voice, while shorter ones have their points deleted and the display reset. In every case the
     * goal link and the start slider come back and the service is unbound, which re-enables the
     * sport type buttons.
     */
    private void stopSport(boolean abandon) {

        if (sportService != null) {
            sportService.stopSport();

            setGoalText.setVisibility(View.VISIBLE);

            if (!abandon) {
                mapController.moveToPoints(sportService.getTrackPoints(),true);

                if (sportService.getTotalDistance() >= 10) {
                    updateStats(sportService.getLastLocation(),
                            sportService.getTotalDistance(),
                            sportService.getTotalCalories());

                    sportService.setTickListener(GpsSportFragment.this);

                    // 跑步详情报告生成
                    SportSection sportSection = GpsPointHelper.createRecord(
                            sportService.getSessionId(),
                            sportService.getTotalDistance(), elapsedSeconds,
                            sportService.getTotalCalories(),
                            DateUtils.formatDateTime(sportService.getStartTime()), getSportType(),
                            AppSettings.getInstance().getGpsGoal());
                    SportSectionDao.save(sportSection);

                    GpsDaySummaryHelper
                            .markDone(DateUtils.today(), true);
                    Toast.makeText(getActivity(),
                            getString(R.string.wanka_280), Toast.LENGTH_SHORT)
                            .show();

                    // The detail screen receives the section, the elapsed seconds and
                    // IsNeedToSendPointsRewardCmd set to true.
                    startActivity(new Intent(getActivity(),
                            HistoryGpsDetailActivity.class).putExtra("data",
                            sportSection).putExtra("timeS", elapsedSeconds)
                            .putExtra("IsNeedToSendPointsRewardCmd", true));

                    saveSportData();

                } else {
                    GpsPointHelper.deletePoints(sportService.getSessionId());
                    Toast.makeText(getActivity(),
                            getString(R.string.wanka_281), Toast.LENGTH_SHORT)
                            .show();
                }
                resetDisplay();
            }
            startControlView.slideIn();
            unbindSportService();
        }
    }

    /**
     * Flips the service between paused and running and keeps the pause button text, the slider
     * state and the voice announcement in step; it does nothing without a bound service.
     */
    private void togglePauseSport() {
        if (sportService != null) {
            if (!sportService.isPaused()) {
                sportService.pauseSport();
                pauseButton.setText(Html.fromHtml(getString(R.string.wanka_276)));
                pauseStopView.showContinueState();
                if (isRecording)
                    dataStore.announcePause(userId, sportMode);
            } else {
                pauseButton.setText(getString(R.string.wanka_82));
                pauseStopView.showPauseState();
                sportService.resumeSport();
                if (isRecording)
                    dataStore.announceResume(userId, sportMode);
            }
        }
    }

    /**
     * Checks in order: GPS enabled, then Google Play availability when App.hasDomesticFeature is
     * set; either failure slides the start control back in and shows a dialog. Passing both with
     * no bound service starts the countdown, starts the service with the checked sport type and
     * binds to it.
     */
    private void startSport() {

        if (LocationUtils.isGpsEnabled(getActivity())) {


            if(App.hasDomesticFeature() && !LocationUtils.isGooglePlayAvailable(getActivity())) {
                startControlView.slideIn();
                DialogHelper.buildDialogByRes(getActivity(),R.string.google_service_unavailable,
                        R.string.you_phone_un_install_google,null,
                        new int[] { R.string.add_member_ok }).show();
            }
            else{

                if (sportService == null) {
                    ((MainActivity) getActivity()).startCountdown();
                    GpsSportService.startSport(getSportType());
                    // Binding right after the start means onServiceConnected finds the running
                    // session and sets up the display from it.
                    bindSportService();

                    setGoalText.setVisibility(View.GONE);

                    if (isRecording)
                        dataStore.announceStart(userId, sportMode);
                }
            }
        } else {
            startControlView.slideIn();
            DialogHelper.buildDialog(
                    getActivity(),
                    getActivity().getString(R.string.MainActivity_tishi),
                    getActivity().getString(R.string.wanka_284),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button acts, opening the location source settings.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    startActivity(new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    break;
                            }
                        }
                    }, new String[] { getString(R.string.wanka_282),
                            getString(R.string.wanka_283) }).show();

        }
    }

    private void bindSportService() {
        // BIND_AUTO_CREATE creates the service if needed; the result arrives in serviceConnection.
        getActivity().bindService(new Intent(getActivity(), GpsSportService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindSportService() {
        getActivity().unbindService(serviceConnection);
        LogHelper.pp("解绑");
        // Clearing sportService marks the fragment idle, so updateSportTypeButtons then re-enables
        // all sport types.
        sportService = null;
        updateSportTypeButtons();
    }

    // ----------------------Animation callbacks-----------
    @Override
    public void onAnimationStart(Animator animation) {
        LogHelper.life(animation);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        LogHelper.life(animation);

        if (animation == dataAnimator) {

        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        LogHelper.life(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        LogHelper.life(animation);
    }


    @Override
    public void onSlideComplete(SlideContracts.SlideController controller) {
        // Completing the start slider starts a session.
        startSport();
    }


    /**
     * Composes the map snapshot with the data panel below it and compresses the result to
     * snapshotPath; the panel's drawing cache is enabled only while it is being copied.
     */
    public void captureMapSnapshot() {
        mapController.takeSnapshot(new MapPresenter.SnapshotCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                View layout = ViewUtils.findView(getView(),
                        R.id.data_layout);

                View control = ViewUtils.findView(getView(), R.id.control_start_layout);

                layout.setDrawingCacheEnabled(true);
                Bitmap data = layout.getDrawingCache();

                // The height is the map height plus the panel height minus the start control
                // height: a 1000 px map, a 400 px panel and a 150 px control give 1250 px, and
                // panel rows 0 to 250 are drawn into rows 1000 to 1250.
                Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight()
                        + data.getHeight() - control.getHeight(), Bitmap.Config.RGB_565);

                Canvas canvas = new Canvas(result);
                Paint p = new Paint();
                canvas.drawBitmap(bitmap, 0, 0, p);
                canvas.drawBitmap(data, new Rect(0, 0, result.getWidth(), data.getHeight() -
                        control.getHeight()), new Rect(0, bitmap.getHeight(), result.getWidth(),
                        result.getHeight()), p);

                bitmap.recycle();

                layout.setDrawingCacheEnabled(false);

                snapshotPath = ImageUtils.compressToPath(result);

                LogHelper.pp("宽高：", bitmap.getHeight(), bitmap.getWidth(),
                        bitmap.getByteCount(), result.getHeight(), result.getWidth(),
                        result.getByteCount());
                System.gc();
            }
        });
    }

    /**
     * Selects the follow button and turns following on in the presenter's tracking; both this
     * method and unfollowLocation zoom to lastLocation at level 19 when it is known. initMap calls
     * it before the map-loaded listener is set.
     */
    private void followLocation() {
        locationFollowButton.setSelected(true);
        if(mapController!=null) {
            mapController.setLocationTracking(true,true);

            if(lastLocation!=null) {
                mapController.zoomToPoint(LocationUtils.toGpsPoint(
                        lastLocation), 19, true);
            }
        }
    }

    /**
     * Keeps tracking on but with following off, and clears the button's selection so the next
     * click follows again.
     */
    private void unfollowLocation() {
        locationFollowButton.setSelected(false);
        if(mapController!=null) {
            mapController.setLocationTracking(true,false);
            if(lastLocation!=null) {
                mapController.zoomToPoint(LocationUtils.toGpsPoint(
                        lastLocation), 19, true);
            }
        }
    }

    /**
     * Pause/finish slider: its left selection toggles pause and its right completion finishes the
     * session.
     */
    private LeftRightSlideView pauseStopView;

    @Override
    public void onRightComplete() {
        // Finishing through the slider keeps the data, calling stopSport with abandon false.
        stopSport(false);
    }

    @Override
    public void onLeftSelected() {
        // Left selection pauses or resumes through togglePauseSport.
        togglePauseSport();
    }
}
