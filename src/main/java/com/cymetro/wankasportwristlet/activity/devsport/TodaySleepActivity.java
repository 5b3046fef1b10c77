/*
 * Shows one day's sleep record as start and end times, total, deep, light and awake durations, an
 * awake count, a percentage of the user's sleep goal, an evaluation tip and a chart built by
 * PenRecordFactory inside an absolute layout. The record comes from the "SleepData" intent extra
 * or, if that is absent, from SleepInfoTable for the "date" extra. When the record matches the
 * device date, onResume registers a receiver; on "ACTION_SPORT_DATA_CHANGED" it reloads the
 * current day's record, redraws the chart and refreshes the text. Sharing snapshots the scroll
 * view to a file, then either shares locally or uploads through RequestTask, whose reply is
 * handled by the handler from createHandler.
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.common.util.TimeUtils;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.activity.analysis.AnalysisActivity;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.model.SleepRecord;
import com.cymetro.wankasportwristlet.sql.dao.SleepInfoTable;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.SleepEvaluator;
import com.cymetro.wankasportwristlet.util.SportUtils;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.PenRecordFactory;
import com.cymetro.wankasportwristlet.view.RequestDisallowInterceptAbsoluteLayout;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class TodaySleepActivity extends BaseActivity
{

    private TextView beginTimeText;
    private TextView endTimeText;
    private TextView sleepHourText;
    private TextView sleepHourUnitText;
    private TextView sleepMinuteText;
    private TextView deepSleepHourText;
    private TextView deepSleepHourUnitText;
    private TextView deepSleepMinuteText;
    private TextView lightSleepHourText;
    private TextView lightSleepHourUnitText;
    private TextView lightSleepMinuteText;
    private TextView wakeupHourText;
    private TextView wakeupHourUnitText;
    private TextView wakeupMinuteText;
    private TextView wakeupTimesText;
    private TextView qualityScoreText;
    private TextView complementPercentText;
    /**
     * The record every view is drawn from; it must be non-null by onResume, since
     * updateSummaryViews and the chart read it without a check.
     */
    private SleepRecord sleepData;

    /**
     * Day string from the intent, compared with a "yyyy-MM-dd" formatting of today for the title,
     * parsed with R.string.date_format for the lookup, and forwarded unchanged to
     * TodaySportActivity.
     */
    private String date;
    private ShareDialog shareDialog;
    /**
     * Written by onRightImageBtnClick before the share dialog is shown, then read by both the
     * local share branch and uploadSharePhoto.
     */
    private String sharePhotoPath;
    private ScrollView scrollLayout;
    /**
     * Not cancelable; shown by uploadSharePhoto and dismissed either by its catch block or by the
     * upload reply handler.
     */
    private WaitingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_today_sleep_layout);
        loadingDialog = new WaitingDialog(this, false, getString(R.string.wanka_138), null);

        showRightImageButton();
        setRightImageBtnBg(R.drawable.ico_share);
        needShowLoading = false;

        setTitleBgColor(getResources().getColor(R.color.blue));

        date = getIntent().getStringExtra("date");
        sleepData = (SleepRecord) getIntent().getSerializableExtra("SleepData");
        // A null date makes equals return false, so the else branch sets the title from the null
        // date.
        if (DateUtils.formatDate(new Date(), "yyyy-MM-dd").equals(date))
        {
            setTitle(getResources().getString(R.string.wanka_187));
        } else
        {
            setTitle(date);
        }

        if (sleepData == null && date != null)
        {
            // The parsed month has one added before the lookup, and the year is passed as years
            // since 2000 in a signed byte, which holds only up to year 2127.
            int[] ymd = DateUtils.parseYmd(date, getString(R.string.date_format));
            sleepData = SleepInfoTable.getDaySleep((byte) (ymd[0] - 2000), (byte) (ymd[1] + 1), (byte) (ymd[2]));
        }

        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Live updates are wanted only for a record whose date matches the device's, so other days
        // never get the receiver.
        if (sleepData != null && sleepData.isDateMatchingDevice())
        {
            registerSportReceiver();
        }

        // Text is filled at once, while the chart waits for layout in scheduleChartDraw.
        updateSummaryViews();
        scheduleChartDraw();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Unregisters only a receiver that is still held, since unregisterReceiver throws for a
        // receiver that was never registered.
        if (sportDataReceiver != null)
        {
            unregisterReceiver(sportDataReceiver);
            sportDataReceiver = null;
        }
    }

    /**
     * Non-null exactly while registered: set by registerSportReceiver and cleared in onPause.
     */
    ActionBroadcastReceiver sportDataReceiver;

    private void loadCurrentSleepData()
    {
        byte[] bytes = SportUtils.getDateBytes();

        // Elements 0, 1 and 2 of SportUtils' date bytes are passed as the year, month and day
        // arguments, replacing whatever record was loaded in onCreate.
        sleepData = SleepInfoTable.getDaySleep(bytes[0], bytes[1], bytes[2]);
    }

    @SuppressWarnings("deprecation")
    private void scheduleChartDraw()
    {
        // Delayed so that the layout has been measured before its size is read.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The chart layout's height is split: for a height of 400 the record view gets 340
                // (85%) and is placed at x = 1, y = 60 (15%), leaving the top band free.
                final int chartHeight = histogramLayout.getHeight();
                final int chartWidth = histogramLayout.getWidth();

                // Called on every resume and every data broadcast, so the previous record view is
                // removed to keep views from piling up.
                if (histogramView != null)
                    histogramLayout.removeView(histogramView);

                histogramView = chartFactory.createRecordView(
                        TodaySleepActivity.this,
                        sleepData,
                        1,
                        (int) (chartHeight * 0.85),
                        chartWidth);
                AbsoluteLayout.LayoutParams histParams = new AbsoluteLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT, 1,
                        (int) (chartHeight * 0.15));
                histogramLayout.addView(histogramView, histParams);
                animateSlideIn(histogramView);

                // The pen background is built once per activity and kept across redraws; it spans
                // the whole layout height from the origin.
                if (backgroundView == null)
                {
                    backgroundView = chartFactory.createPenView(getBaseContext(), histogramLayout);
                    AbsoluteLayout.LayoutParams backParams = new AbsoluteLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            histogramLayout.getHeight(), 0, 0);
                    histogramLayout.addView(backgroundView, backParams);
                }

            }
        }, 500);
    }

    @Override
    public void onBackPressed()
    {
        // After the default back handling, MainActivity is started explicitly as the next screen.
        super.onBackPressed();
        startActivity(new Intent(TodaySleepActivity.this, MainActivity.class));
    }

    private View histogramView;

    private void updateSummaryViews()
    {
        sleepData.getStartHour();
        sleepData.getStartMinute();
        sleepData.getEndHour();
        sleepData.getEndMinute();
        // Both times are shown as two-digit hour and minute joined by a colon, as in 07:05.
        beginTimeText.setText(TimeUtils.padTwoDigits(sleepData.getStartHour()) + ":" + TimeUtils.padTwoDigits(sleepData.getStartMinute()));
        endTimeText.setText(TimeUtils.padTwoDigits(sleepData.getEndHour()) + ":" + TimeUtils.padTwoDigits(sleepData.getEndMinute()));

        int sleepDuration = sleepData.getTotalSleepTime();
        setDurationViews(sleepHourText, sleepHourUnitText, sleepMinuteText, sleepDuration);

        int deepDuration = sleepData.getDeepSleepTime();
        setDurationViews(deepSleepHourText, deepSleepHourUnitText, deepSleepMinuteText, deepDuration);

        int lightDuration = sleepData.getLightSleepTime();
        setDurationViews(lightSleepHourText, lightSleepHourUnitText, lightSleepMinuteText, lightDuration);

        int wakeupDuration = sleepData.getAwakeTime();
        setDurationViews(wakeupHourText, wakeupHourUnitText, wakeupMinuteText, wakeupDuration);

        int wakeupTimes = sleepData.countAwakeEvents();
        wakeupTimesText.setText(Integer.toString(wakeupTimes));

        // Integer percentage of the sleep goal, truncated: a duration of 21600 with a goal of
        // 28800 gives 75. A goal of zero throws ArithmeticException.
        int qualityScore = sleepDuration * 100 / App.getInstance().getUserInfo().getSleepGoal();
        // The raw value, which may exceed 100, goes to the completion text, while the score text
        // is capped at 100.
        int qualityScoreForShow = qualityScore > 100 ? 100 : qualityScore;
        complementPercentText.setText(qualityScore + "");
        qualityScoreText.setText(qualityScoreForShow + "");

        totalDurationText.setText(
                HtmlFormatter.formatHtml(R.string.total_duration, HtmlFormatter.formatSpText(sleepDuration, 23, "black", 12, null)));
        deepDurationText.setText(
                HtmlFormatter.formatHtml(R.string.deep_duration, HtmlFormatter.formatSpText(deepDuration, 23, "black", 12, null)));
        // The third summary line combines light and awake time into one figure.
        otherDurationText.setText(
                HtmlFormatter.formatHtml(R.string.other_duration,
                        HtmlFormatter.formatSpText(lightDuration + wakeupDuration, 23, "black", 12, null)));

        // With no sleep recorded there is nothing to evaluate, so the tip and its bulb icon are
        // hidden instead of showing an evaluation.
        if (sleepDuration == 0)
        {
            tipText.setVisibility(View.GONE);
            bulbImage.setVisibility(View.GONE);
        } else
        {
            tipText.setText(SleepEvaluator.getSleepEvaluation(sleepDuration, deepDuration, lightDuration, wakeupDuration,
                    wakeupTimes));
        }

    }

    /**
     * Splits a duration in seconds into hour and minute text; the hour unit label is shown only
     * when there is at least one full hour.
     */
    private void setDurationViews(
            TextView hourText,
            TextView unitText,
            TextView minuteText,
            int durationInSeconds)
    {
        if (durationInSeconds >= 3600)
        {
            unitText.setVisibility(View.VISIBLE);
            // For 5400 seconds this shows 1 hour and 30 minutes; leftover seconds are dropped by
            // integer division.
            hourText.setText(durationInSeconds / 60 / 60 + "");
            minuteText.setText(durationInSeconds / 60 % 60 + "");
        } else
        {
            unitText.setVisibility(View.GONE);
            // Below one hour only minutes are written, so 3599 seconds shows 59.
            minuteText.setText(durationInSeconds / 60 + "");
        }
    }

    private ImageView bulbImage;
    private RequestDisallowInterceptAbsoluteLayout histogramLayout;
    private TextView tipText;
    private TextView totalDurationText;
    private TextView deepDurationText;
    private TextView otherDurationText;
    private ImageView leftIcon;
    /**
     * Produces both the record view and the pen background that scheduleChartDraw places in
     * histogramLayout.
     */
    private PenRecordFactory chartFactory = new PenRecordFactory();

    /**
     * Null until the first chart draw, which is what makes that draw the only one that creates it.
     */
    private View backgroundView;

    private void initViews()
    {
        beginTimeText = (TextView) findViewById(R.id.tv_today_sleep_begintime);
        endTimeText = (TextView) findViewById(R.id.tv_today_sleep_endtime);
        sleepHourText = (TextView) findViewById(R.id.tv_today_sleep_length_hour);
        sleepHourUnitText = (TextView) findViewById(R.id.tv_today_sleep_length_hour_unit);
        sleepMinuteText = (TextView) findViewById(R.id.tv_today_sleep_length_minute);
        deepSleepHourText = (TextView) findViewById(R.id.tv_today_deep_sleep_length_hour);
        deepSleepHourUnitText = (TextView) findViewById(R.id.tv_today_deep_sleep_length_hour_unit);
        deepSleepMinuteText = (TextView) findViewById(R.id.tv_today_deep_sleep_length_minute);
        lightSleepHourText = (TextView) findViewById(R.id.tv_today_light_sleep_length_hour);
        lightSleepHourUnitText = (TextView) findViewById(R.id.tv_today_light_sleep_length_hour_unit);
        lightSleepMinuteText = (TextView) findViewById(R.id.tv_today_light_sleep_length_minute);
        wakeupHourText = (TextView) findViewById(R.id.tv_today_wakeup_length_hour);
        wakeupHourUnitText = (TextView) findViewById(R.id.tv_today_wakeup_length_hour_unit);
        wakeupMinuteText = (TextView) findViewById(R.id.tv_today_wakeup_length_minute);
        wakeupTimesText = (TextView) findViewById(R.id.tv_today_sleep_times_wakeup);
        qualityScoreText = (TextView) findViewById(R.id.tv_today_sleep_quality_score);
        complementPercentText = (TextView) findViewById(R.id.tv_today_sleep_complement_percent);

        scrollLayout = (ScrollView) ViewUtils.findView(this, R.id.scroll_layout);
        histogramLayout = (RequestDisallowInterceptAbsoluteLayout) ViewUtils.findView(this, R.id.al_sleep_data_histogram);
        // The chart layout is given the scroll view that contains it, since both take touch input.
        histogramLayout.setInterceptView(scrollLayout);

        totalDurationText = (TextView) ViewUtils.findView(this, R.id.tv_sleep_total_duration);
        deepDurationText = (TextView) ViewUtils.findView(this, R.id.tv_sleep_deep_duration);
        otherDurationText = (TextView) ViewUtils.findView(this, R.id.tv_sleep_other_duration);
        tipText = (TextView) ViewUtils.findView(this, R.id.tv_nonsense);
        bulbImage = (ImageView) ViewUtils.findView(this, R.id.iv_bulb);
        leftIcon = (ImageView) findViewById(R.id.ib_left_ico);
        // The left icon leaves for AnalysisActivity with its two extras set, fading across and
        // finishing this screen so it is not kept under the analysis page.
        leftIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(TodaySleepActivity.this, AnalysisActivity.class);
                it.putExtra("isShowDevOrGps", true);
                it.putExtra("sportOrSleepFlag", 1);
                startActivity(it);
                TodaySleepActivity.this.overridePendingTransition(R.anim.view_alpha_in, R.anim.view_alpha_out);
                TodaySleepActivity.this.finish();
            }
        });
    }

    /**
     * Waits for the view's first pre-draw, when its height is known, and slides it up from one
     * full height below its place to its final position over 800 ms.
     */
    private void animateSlideIn(final View view)
    {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {

            @Override
            public boolean onPreDraw()
            {
                //After view setted the size.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                TranslateAnimation animation;
                animation = new TranslateAnimation(0.0f, 0.0f, view.getHeight(), 0.0f);
                animation.setDuration(800);
                view.startAnimation(animation);
                // Returning false skips that one frame, so the view is not drawn in place before
                // the animation starts.
                return false;
            }
        });
    }

    /**
     * Only the switch_sport id is acted on: it opens TodaySportActivity for the same date and
     * finishes this screen; other ids are ignored.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.switch_sport:
            Intent it = new Intent(this, TodaySportActivity.class);
            it.putExtra("date", date);
            startActivity(it);
            overridePendingTransition(R.anim.view_alpha_in, R.anim.view_alpha_out);
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onRightImageBtnClick()
    {
        // The snapshot is written to a file, so sharing stops here with a toast when external
        // storage is not mounted.
        if (!ShareDialog.isExternalStorageMounted())
        {
            Toast.makeText(this, R.string.not_sd_card, Toast.LENGTH_SHORT).show();
            return;
        } else
        {
            scrollLayout.setDrawingCacheEnabled(true);
            Bitmap b = scrollLayout.getDrawingCache();
            // The snapshot is copied onto a white RGB_565 bitmap, which has no alpha, so
            // transparent parts of the scroll view come out white.
            Bitmap bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawRGB(255, 255, 255);
            canvas.drawBitmap(b, 0, 0, new Paint());
            scrollLayout.setDrawingCacheEnabled(false);
            sharePhotoPath = ImageUtils.compressToPath(bitmap);
            scrollLayout.setDrawingCacheEnabled(false);
            // Dialog and listener are created once; the listener reads sleepData when tapped, so
            // later shares use the record current at that time.
            if (shareDialog == null)
            {
                shareDialog = new ShareDialog(this);
                shareDialog.setShareListener(new ShareDialog.OnShareClickListener()
                {
                    @Override
                    public void onShare()
                    {
                        if (App.isLocalShare())
                        {
                            shareDialog.cancel();
                            // 计算百分比
                            int totalSeconds = sleepData.getTotalSleepTime();
                            String time, shareTxt;
                            if (totalSeconds >= 3600)
                            {
                                // For 27000 seconds the text is 7, the wanka_38 unit, 30, then the
                                // wanka_39 unit; under an hour only minutes and wanka_39 are used.
                                time = totalSeconds / 60 / 60 + TodaySleepActivity.this.getString(R.string.wanka_38) + totalSeconds / 60 % 60
                                        + TodaySleepActivity.this.getString(R.string.wanka_39);
                            } else
                            {
                                time = totalSeconds / 60 + TodaySleepActivity.this.getString(R.string.wanka_39);
                            }

                            // Same truncated goal percentage as updateSummaryViews, but not capped
                            // at 100 here.
                            int percent = totalSeconds * 100 / App.getInstance().getUserInfo().getSleepGoal();
                            shareTxt = getString(R.string.wanka_272, time, percent);
                            // The local branch has no uploaded link, so an empty string is passed
                            // with the saved image path.
                            shareDialog.shareContent(shareTxt, "", sharePhotoPath);
                        } else
                        {
                            uploadSharePhoto();
                        }
                    }
                });
            }
            shareDialog.show();
            System.gc();
        }

    }

    /**
     * 注册广播（只接收运动更新广播）
     */
    private void registerSportReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        // The handler below matches messages on this action string's hashCode, so both places must
        // use the same string.
        intentFilter.addAction("ACTION_SPORT_DATA_CHANGED");
        sportDataReceiver = new ActionBroadcastReceiver(sportDataHandler);
        registerReceiver(sportDataReceiver, intentFilter);
    }

    /**
     * Order on a data change: reload the record, schedule the chart (drawn 500 ms later), and
     * refresh the text right away.
     */
    Handler sportDataHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == "ACTION_SPORT_DATA_CHANGED".hashCode())
            {
                loadCurrentSleepData();
                scheduleChartDraw();
                updateSummaryViews();
            }
        }
    };

    /**
     * 上传分享图片并设置分享的文字
     */
    public void uploadSharePhoto()
    {
        // The request holds the user's names and the total, deep and light durations in hours to
        // one decimal, e.g. 27000 seconds becomes "7.5"; Locale.US keeps the decimal point a dot.
        JSONObject sendJo = new JSONObject();
        loadingDialog.show();
        try
        {
            sendJo.put("type", 2);
            sendJo.put("suffix", ".jpg");
            sendJo.put("nickname", App.getInstance().getUserInfo().getNick());
            sendJo.put("username", App.getUsername());
            // 总睡眠时长
            sendJo.put("totalSleepLen", String.format(Locale.US, "%.1f", ((double) sleepData.getTotalSleepTime()) / 60. / 60.));
            // 深睡时长
            sendJo.put("deepSleepLen", String.format(Locale.US, "%.1f", ((double) sleepData.getDeepSleepTime()) / 60. / 60.));
            // 浅睡时长
            sendJo.put("lightSleepLen", String.format(Locale.US, "%.1f", ((double) sleepData.getLightSleepTime()) / 60. / 60.));

            // The image is read back from the path saved by onRightImageBtnClick and converted to
            // bytes before the task runs, so it is recycled right after execute.
            Bitmap bitmap = BitmapFactory.decodeFile(sharePhotoPath);
            // The name "uploadSharePhotoByte" is the same one whose hashCode the handler from
            // createHandler checks for.
            new RequestTask().execute(sendJo.toString(), BitmapUtils.toPngBytes(bitmap), "uploadSharePhotoByte");
            bitmap.recycle();
        } catch (Exception e)
        {
            // Any exception while building the request or the image bytes dismisses the loading
            // dialog and shows the time-out toast.
            e.printStackTrace();
            loadingDialog.dismiss();
            Toast.makeText(this, R.string.time_out, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Handler createHandler()
    {
        // Handles only the upload reply; a reply that arrives after the loading dialog has been
        // dismissed is ignored.
        return new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                if (msg.what != "uploadSharePhotoByte".hashCode())
                    return;

                if (loadingDialog != null && loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                } else
                {
                    return;
                }

                // A null reply or "500" shows the time-out toast, while "time_out" returns without
                // any message.
                if (msg.obj == null || msg.obj.toString().equals("500"))
                {
                    Toast.makeText(TodaySleepActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
                    return;
                } else if (msg.obj.toString().equals("time_out"))
                {
                    return;
                }

                // A response containing "http" (an http: or https: link) is taken as the uploaded picture's link and passed
                // to the share dialog with the local path.
                if (msg.obj.toString().indexOf("http") != -1)
                {
                    // The link path repeats the local share text, but the link from the reply is
                    // passed instead of an empty string.
                    shareDialog.cancel();
                    // 计算百分比
                    int totalSeconds = sleepData.getTotalSleepTime();
                    String time, shareTxt;
                    if (totalSeconds >= 3600)
                    {
                        time = totalSeconds / 60 / 60 + TodaySleepActivity.this.getString(R.string.wanka_38) + totalSeconds / 60 % 60
                                + TodaySleepActivity.this.getString(R.string.wanka_39);
                    } else
                    {
                        time = totalSeconds / 60 + TodaySleepActivity.this.getString(R.string.wanka_39);
                    }

                    int percent = totalSeconds * 100 / App.getInstance().getUserInfo().getSleepGoal();
                    Log.i("TodaySleep", msg.toString());
                    shareTxt = getString(R.string.wanka_272, time, percent);
                    shareDialog.shareContent(shareTxt, msg.obj.toString(), sharePhotoPath);
                } else
                {
                    // Any reply that is not an error code and has no "http" in it is reported as a
                    // failed share.
                    Toast.makeText(TodaySleepActivity.this, R.string.share_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
}
