/*
 * Shows one day's step summary and a histogram for the date passed in the intent: start and end
 * times, steps, distance, calories, goal percentage and active duration. onCreate takes a
 * DaySportData from the intent or, failing that, loads it from SportInfoDao by date. onResume then
 * fills the text views and draws the histogram; for today's data it also registers a receiver
 * whose handler reloads, redraws and refills on each ACTION_SPORT_DATA_CHANGED. The share button
 * saves the scroll layout as an image file and, depending on region, either shares it directly or
 * first uploads it with a JSON summary, and the upload reply comes back through the handler built
 * in createHandler.
 */
package com.cymetro.wankasportwristlet.activity.devsport;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.util.TimeUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.analysis.AnalysisActivity;
import com.cymetro.wankasportwristlet.activity.analysis.DistanceFormatter;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.model.DaySportData;
import com.cymetro.wankasportwristlet.sql.dao.SportInfoDao;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.SportUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.PenRecordFactory;
import com.cymetro.wankasportwristlet.view.RequestDisallowInterceptAbsoluteLayout;
import com.cymetro.common.ui.WaitingDialog;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 今日运动情况
 */

public class TodaySportActivity extends RegisterXmppServiceActivity {

    private DaySportData sportData;
    private TextView beginTimeText;
    private TextView endTimeText;
    private TextView distanceText;
    private TextView stepsText;
    private TextView timeHourText;
    private TextView timeMinuteText;
    private TextView consumeText;
    private TextView percentText;
    private TextView lightSleepHourUnitText;
    private String date;//日期 yyyy-MM-dd
    private RequestDisallowInterceptAbsoluteLayout histogramLayout;
    /**
     * Builds both the histogram view and the pen overlay; one instance is reused for every redraw.
     */
    private PenRecordFactory penRecordFactory = new PenRecordFactory();
    /**
     * Holds the histogram currently on screen so that each redraw can remove it before adding a
     * new one.
     */
    View recordView;
    /**
     * Overlay created on the first histogram draw and then kept across all later redraws.
     */
    private View penView;
    private ShareDialog shareDialog;
    /**
     * Path of the last captured screenshot file; read by the China-region share, by
     * uploadSharePhoto and by the upload reply handler, so it must be set before the dialog can
     * share.
     */
    private String sharePath;
    private WaitingDialog loadingDialog;

    private ImageView leftIcon;

    /**
     * Created on the main thread and given to the receiver built in registerSportReceiver. A
     * message is acted on only when its what equals the hash code of the action string, so the
     * sending side must use the same key. Data is reloaded first because both the histogram and
     * the summary read sportData.
     */
    Handler sportDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == "ACTION_SPORT_DATA_CHANGED".hashCode()) {
                reloadSportData();
                drawHistogram();
                updateSummaryViews();
            }
        }
    };

    private ViewGroup scrollLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_today_sport_layout);
        loadingDialog = new WaitingDialog(this, false, getString(R.string.wanka_138), null);
        needShowLoading = false;
        showRightImageButton();
        setRightImageBtnBg(R.drawable.ico_share);
        date = getIntent().getStringExtra("date");
        sportData = (DaySportData) getIntent().getSerializableExtra("SportData");
        // Today's date gets the fixed title; any other value shows the date string itself as the
        // title.
        if (DateUtils.formatDate(new Date(), "yyyy-MM-dd").equals(date)) {
            setTitle(getResources().getString(R.string.jinriyundong));
        } else {
            setTitle(date);
        }
        // Fallback when no DaySportData came with the intent: the date is parsed with the
        // R.string.date_format pattern and passed as bytes, the year as an offset from 2000 and
        // the month plus one, in the form summaryForDate takes. If both extras are missing,
        // sportData stays null.
        if (sportData == null && date != null) {
            int[] ymd = DateUtils.parseYmd(date, getString(R.string.date_format));
            sportData = SportInfoDao.summaryForDate((byte) (ymd[0] - 2000), (byte) (ymd[1] + 1), (byte) ymd[2]);
        }
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Live updates only for today's data. onPause unregisters only a receiver that is still
        // held, since unregisterReceiver throws for a receiver that was never registered.
        if (sportData != null && sportData.isToday()) {
            registerSportReceiver();
        }
        // Runs on every resume, so values read from App, such as the sport goal and the unit
        // setting, are picked up again after returning from another screen.
        updateSummaryViews();
        drawHistogram();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // receiver is set only by registerSportReceiver and cleared here, so each pause releases
        // the instance registered on the matching resume.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void drawHistogram() {
        // Deferred 500 ms on a main-thread Handler so histogramLayout has been laid out and its
        // size is known. The histogram takes the lower 70%: with a height of 400 it is built 280
        // high and placed at y 120 (30% of 400). The pen overlay spans the full height from the
        // top.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int height = histogramLayout.getHeight();
                int width = histogramLayout.getWidth();
                if (recordView != null) {
                    // Removing the previous view first keeps repeated redraws, one per resume and
                    // one per data change, from stacking histograms.
                    histogramLayout.removeView(recordView);
                }
                recordView = penRecordFactory.createRecordView(TodaySportActivity.this, sportData, 0, (int) (height * 0.7), width);
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                        0, (int) (height * 0.3));
                histogramLayout.addView(recordView, params);
                animateSlideIn(recordView);
                if (penView == null) {
                    penView = penRecordFactory.createPenView(getBaseContext(), histogramLayout);
                    AbsoluteLayout.LayoutParams params1 = new AbsoluteLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, histogramLayout.getHeight(),
                            0, 0);
                    histogramLayout.addView(penView, params1);
                }
            }
        }, 500);
    }

    private void updateSummaryViews() {
        beginTimeText.setText(TimeUtils.padTwoDigits(sportData.getStartHour()) + ":" + TimeUtils.padTwoDigits(sportData.getStartMin()));
        endTimeText.setText(TimeUtils.padTwoDigits(sportData.getEndHour()) + ":" + TimeUtils.padTwoDigits(sportData.getEndMin()));
        stepsText.setText(sportData.getTotalSteps() + "");
        // Imperial path: the distance is converted to miles and cast to int before formatting, so
        // the fraction is truncated, e.g. 3.7 is formatted as 3.
        if (App.isImperialUnit()) {
            String result = DistanceFormatter.formatKm((int) DistanceFormatter.toMiles(sportData.getTotalDistance()));
            // For these seven language codes the decimal point in the formatted text becomes a
            // comma, e.g. "1.25" becomes "1,25"; all other languages keep the point. The metric
            // distance and the calories use the same check.
            if (App.getLanguage().equals("bg") || App.getLanguage().equals("ru") || App.getLanguage().equals("cs") || App.getLanguage().equals("hu") ||
                    App.getLanguage().equals("hr") || App.getLanguage().equals("pl") || App.getLanguage().equals("tr")) {
                String distance = result.replace(".", ",");
                distanceText.setText(distance);
            } else {
                distanceText.setText(result);
            }
        } else {
            String result = DistanceFormatter.formatKm(sportData.getTotalDistance());
            if (App.getLanguage().equals("bg") || App.getLanguage().equals("ru") || App.getLanguage().equals("cs") || App.getLanguage().equals("hu") ||
                    App.getLanguage().equals("hr") || App.getLanguage().equals("pl") || App.getLanguage().equals("tr")) {
                String distance = result.replace(".", ",");
                distanceText.setText(distance);
            } else {
                distanceText.setText(result);
            }
        }
        // Calories go through the one-decimal formatter and get the same comma swap.
        String result = DistanceFormatter.formatKmOneDecimal(sportData.getTotalCalories());
        if (App.getLanguage().equals("bg") || App.getLanguage().equals("ru") || App.getLanguage().equals("cs") || App.getLanguage().equals("hu") ||
                App.getLanguage().equals("hr") || App.getLanguage().equals("pl") || App.getLanguage().equals("tr")) {
            String consume = result.replace(".", ",");
            consumeText.setText(consume);
        } else {
            consumeText.setText(result);
        }

        // Steps are multiplied by 100 before the integer division by the goal, so the percent is
        // truncated rather than lost. For example, 4500 steps against a goal of 10000 shows 45,
        // and going past the goal gives more than 100 (12000 shows 120).
        percentText.setText(sportData.getTotalSteps() * 100 / App.getInstance().getUserInfo().getSportGoal() + "");

        // The value from calculateSteps is passed as the seconds argument.
        setDurationViews(timeHourText, lightSleepHourUnitText, timeMinuteText, sportData.calculateSteps());
    }

    /**
     * Splits a seconds count into hour and minute text and swaps the label on
     * R.id.yundongFenzhong. At 3600 s or more it shows hours plus leftover minutes, e.g. 5430 s
     * gives 1 and 30, and makes the hour unit visible. Below that the hour unit is hidden and only
     * minutes are shown.
     */
    private void setDurationViews(TextView hourTextview, TextView lightSleepHourView, TextView minuteTextview, int seconds) {
        if (seconds >= 60 * 60) {
            lightSleepHourView.setVisibility(View.VISIBLE);
            hourTextview.setText("" + seconds / 60 / 60);
            minuteTextview.setText("" + (seconds / 60) % 60);
            TextView view = (TextView) findViewById(R.id.yundongFenzhong);
            view.setText(getString(R.string.wanka_43));
        } else {
            lightSleepHourView.setVisibility(View.GONE);
            // Minutes are floored, so 150 s shows 2. Any positive value up to 60 shows 1, so brief
            // activity is not shown as 0; zero or a negative value shows 0.
            if (seconds > 60)
                minuteTextview.setText("" + seconds / 60);
            else {
                if (seconds > 0) {
                    minuteTextview.setText("" + 1);
                } else {
                    minuteTextview.setText("" + 0);
                }
            }
            TextView view = (TextView) findViewById(R.id.yundongFenzhong);
            view.setText(getString(R.string.wanka_39));
        }
    }

    private void initViews() {
        // INVISIBLE rather than GONE keeps the row's space in the layout when App's brand check is
        // true.
        findViewById(R.id.rl_sporttimes).setVisibility(App.isTclBrand() ? View.INVISIBLE : View.VISIBLE);
        beginTimeText = (TextView) findViewById(R.id.tv_today_sport_begintime);
        endTimeText = (TextView) findViewById(R.id.tv_today_sport_endtime);
        distanceText = (TextView) findViewById(R.id.tv_today_sport_distance);
        timeHourText = (TextView) findViewById(R.id.tv_today_sport_time_hour);
        timeMinuteText = (TextView) findViewById(R.id.tv_today_sport_time_minute);
        lightSleepHourUnitText = (TextView) findViewById(R.id.tv_today_light_sleep_length_hour_unit);
        stepsText = (TextView) findViewById(R.id.tv_today_sport_steps);
        consumeText = (TextView) findViewById(R.id.tv_today_sport_consume);
        percentText = (TextView) findViewById(R.id.tv_today_sport_percent);
        scrollLayout = (ViewGroup) ViewUtils.findView(TodaySportActivity.this, R.id.scroll_layout);
        histogramLayout = (RequestDisallowInterceptAbsoluteLayout) ViewUtils.findView(this, R.id.al_sport_data_histogram);
        histogramLayout.setInterceptView(scrollLayout);
        leftIcon = (ImageView) findViewById(R.id.ib_left_ico);
        // Leaves for the analysis screen with the sport flag 0 and the device/GPS flag set, then
        // finishes so this screen is not left on the stack behind it.
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(TodaySportActivity.this, AnalysisActivity.class);
                it.putExtra("isShowDevOrGps", true);
                it.putExtra("sportOrSleepFlag", 0);
                startActivity(it);
                overridePendingTransition(R.anim.view_alpha_in, R.anim.view_alpha_out);
                finish();
            }
        });
        TextView settingoal = (TextView) findViewById(R.id.settingoal);
        // Goal setting is offered only when the date is today; INVISIBLE keeps its place in the
        // layout.
        if (DateUtils.formatDate(new Date(), "yyyy-MM-dd").equals(date)) {
            settingoal.setVisibility(View.VISIBLE);
        } else {
            settingoal.setVisibility(View.INVISIBLE);
        }
        settingoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TodaySportActivity.this, GoalSettingActivity.class).putExtra("type", "dev");
                startActivity(i);
            }
        });
        // Only the unit label changes here; the distance value itself is converted in
        // updateSummaryViews.
        if (App.isImperialUnit()) {
            TextView danwei = (TextView) (findViewById(R.id.danwei));
            danwei.setText(getResources().getString(R.string.mile));
        }
    }

    //滑入动画
    private void animateSlideIn(final View view) {
        // Waits for the next pre-draw so the view has a height, then removes the listener so the
        // animation starts only once. The view slides from one full height below its place up to
        // rest over 800 ms. Returning false skips that frame, so the view is not first drawn in
        // its final spot.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                TranslateAnimation animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
                animation.setDuration(800);
                view.startAnimation(animation);
                return false;
            }
        });
    }

    /**
     * Switches to the sleep screen for the same date and finishes this one, so the two screens
     * replace each other instead of stacking.
     */
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.switch_sleep:
                intent = new Intent(this, TodaySleepActivity.class);
                intent.putExtra("date", date);
                startActivity(intent);
                overridePendingTransition(R.anim.view_alpha_in, R.anim.view_alpha_out);
                this.finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; MainActivity is then started explicitly.
        super.onBackPressed();
        startActivity(new Intent(TodaySportActivity.this, MainActivity.class));
    }

    @Override
    protected void onRightImageBtnClick() {
        if (ShareDialog.isExternalStorageMounted()) {
            // The drawing cache is drawn onto a new RGB_565 bitmap that is first filled white, so
            // any transparent parts of the layout come out white in the shared image.
            scrollLayout.setDrawingCacheEnabled(true);
            Bitmap cacheBitmap = scrollLayout.getDrawingCache();
            Bitmap bmp = Bitmap.createBitmap(cacheBitmap.getWidth(), cacheBitmap.getHeight(),
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            canvas.drawRGB(255, 255, 255);
            canvas.drawBitmap(cacheBitmap, 0.0f, 0.0f, new Paint());
            scrollLayout.setDrawingCacheEnabled(false);
            sharePath = ImageUtils.compressToPath(bmp);
            scrollLayout.setDrawingCacheEnabled(false);
            // The dialog and its listener are built on the first tap and reused afterwards. The
            // listener reads sharePath when it fires, so each share uses the latest capture.
            if (shareDialog == null) {
                shareDialog = new ShareDialog(this);
                shareDialog.setShareListener(new ShareDialog.OnShareClickListener() {
                    @Override
                    public void onShare() {
                        // In the China region the image is shared with an empty link. Elsewhere it
                        // is uploaded first, and the share happens in the reply handler once a
                        // link comes back.
                        if (App.isChinaRegion()) {
                            shareDialog.cancel();
                            String shareTextString = getString(R.string.wanka_273, sportData.getTotalSteps()
                                    , DistanceFormatter.formatKm(sportData.getTotalDistance())
                                    , DistanceFormatter.formatKmOneDecimal(sportData.getTotalCalories()));
                            shareDialog.shareContent(shareTextString, "", sharePath);
                        } else {
                            uploadSharePhoto();
                        }
                    }
                });
            }
            shareDialog.show();
            System.gc();
        } else {
            Toast.makeText(this, R.string.not_sd_card, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces sportData, including data that came with the intent, with the summary for the bytes
     * from SportUtils.getDateBytes, in the year, month, day order that summaryForDate takes.
     */
    private void reloadSportData() {
        byte[] bytes = SportUtils.getDateBytes();
        sportData = SportInfoDao.summaryForDate(bytes[0], bytes[1], bytes[2]);
    }
    ActionBroadcastReceiver receiver;

    /**
     * Each call builds a new receiver and overwrites the field; onResume calls this only for
     * today's data, and onPause unregisters and clears the receiver.
     */
    private void registerSportReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SPORT_DATA_CHANGED");
        receiver = new ActionBroadcastReceiver(sportDataHandler);
        registerReceiver(receiver, filter);
    }

    /**
     * Sends the captured image and a JSON summary through BaseActivity.RequestTask under the key
     * "uploadSharePhotoByte", whose hash code the createHandler handler matches. The loading
     * dialog shown here is dismissed either in that handler or in the catch block.
     */
    public void uploadSharePhoto() {
        JSONObject json = new JSONObject();
        loadingDialog.show();
        try {
            json.put("type", 1);
            json.put("suffix", ".jpg");//后缀
            json.put("nickname", App.getInstance().getUserInfo().getNick());
            json.put("username", App.getLoginUserId());
            json.put("date", 1);
            // Whole minutes from calculateSteps divided by 60, raised to at least 1: a value of 45
            // gives 0, so 1 is sent.
            int minutes = sportData.calculateSteps() / 60;
            json.put("min", minutes >= 1 ? minutes : 1);
            // Divided by 1000 and printed with two decimals; Locale.US keeps a point as the
            // separator whatever the device language, e.g. 1500 is sent as "1.50".
            json.put("distance", String.format(Locale.US, "%.2f", sportData.getTotalDistance() / 1000.0));
            // The image is read back from sharePath, converted to PNG bytes for the request, and
            // then its bitmap is recycled.
            Bitmap shareMapBitmap = BitmapFactory.decodeFile(sharePath);
            new BaseActivity.RequestTask().execute(json.toString(), BitmapUtils.toPngBytes(shareMapBitmap), "uploadSharePhotoByte");
            shareMapBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            loadingDialog.dismiss();
            Toast.makeText(this, R.string.time_out, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Handler createHandler() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == "uploadSharePhotoByte".hashCode()) {
                    // A reply is handled only while the loading dialog is still showing, so a
                    // reply that arrives after it was dismissed does nothing.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        Log.d("liu", "msg.tostring=" + msg.toString());
                        // null or "500" shows a timeout toast. "time_out" is silently ignored. Any
                        // other reply without "http" (an http: or https: link) is also treated as a failure.
                        if (msg.obj == null || msg.obj.toString().equals("500")) {
                            Toast.makeText(TodaySportActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj.toString().equals("time_out")) {
                        } else {
                            if (msg.obj.toString().indexOf("http") == -1) {
                                Toast.makeText(TodaySportActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
                            } else {
                                // On success the returned link becomes the share URL, with the
                                // same steps, distance and calories text as the China-region
                                // route.
                                shareDialog.cancel();
                                Log.i("liu", msg.toString());
                                String shareTextString = getString(R.string.wanka_273, sportData.getTotalSteps()
                                        , DistanceFormatter.formatKm(sportData.getTotalDistance())
                                        , DistanceFormatter.formatKmOneDecimal(sportData.getTotalCalories()));
                                shareDialog.shareContent(shareTextString
                                        , msg.obj.toString()
                                        , sharePath);
                            }
                        }
                    }
                }
            }
        };
    }
}
