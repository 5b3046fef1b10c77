/*
 * Shows an analysis screen with a bar chart of day, week and month summaries, either for device
 * sport and sleep data or for GPS sport. It also shows a grid of figures for the selected bar, a
 * sync progress bar fed by broadcasts, and a share action. onCreate reads the intent flags, builds
 * three pages and a record source for the chosen mode, and then lets initViews wire the chart,
 * grid and receiver. Each onResume starts LoadDataTask, which recalculates and groups records in
 * the background and then redraws currentPage on the UI thread. The sportOrSleep flag (0 sport, 1
 * sleep) drives the chart series, grid rows, title, backgrounds and share text, and switchPage and
 * switchSportSleep keep all of them in step. Sharing saves a capture of clipView to a file, then
 * shares locally built text in the China region or uploads the image and shares the link returned
 * to createHandler.
 */
package com.cymetro.wankasportwristlet.activity.analysis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetro.common.base.BaseActivity.RequestTask;
import com.cymetro.common.util.MyAsyncTask;
import com.cymetro.common.ui.WaitingDialog;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.devsport.TodaySleepActivity;
import com.cymetro.wankasportwristlet.activity.devsport.TodaySportActivity;
import com.cymetro.wankasportwristlet.activity.share.ShareDialog;
import com.cymetro.wankasportwristlet.common.ActionBroadcastReceiver;
import com.cymetro.wankasportwristlet.common.RegisterXmppServiceActivity;
import com.cymetro.wankasportwristlet.sql.greendao.DaySummary;
import com.cymetro.wankasportwristlet.sql.greendao.GpsDaySummary;
import com.cymetro.wankasportwristlet.sql.dao.DaySummaryHelper;
import com.cymetro.wankasportwristlet.sql.dao.GpsDaySummaryHelper;
import com.cymetro.wankasportwristlet.util.BitmapUtils;
import com.cymetro.wankasportwristlet.util.DateUtils;
import com.cymetro.wankasportwristlet.util.ImageUtils;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.SleepEvaluator;
import com.cymetro.wankasportwristlet.util.TouchDispatcher;
import com.cymetro.wankasportwristlet.util.ViewUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AnalysisActivity extends RegisterXmppServiceActivity implements
        BarChartView.DataCallback {
    private View titleView;
    private BarChartView barChart;
    private ScrollView scrollView;
    private ImageButton leftButton;
    private ImageButton rightButton;
    private GridView dataGrid;
    private TouchDispatcher touchHelper;
    private ImageButton switchButton;
    /**
     * True for device data, with sport and sleep pages and the switch button; false for GPS sport.
     * Set from the "isShowDevOrGps" extra, which defaults to true.
     */
    private boolean showDevOrGps;
    /**
     * 0 means sport and 1 means sleep. Only setSportOrSleep changes it, so lastSportOrSleep always
     * holds the value it replaced.
     */
    private int sportOrSleep = 0;
    private ArrayAdapter<String> dataAdapter;
    /**
     * primaryPage is the day page, secondaryPage the week page and tertiaryPage the month page.
     * All three are filled by LoadDataTask from dataSource.
     */
    private AnalysisPage primaryPage;
    private AnalysisPage secondaryPage;
    private AnalysisPage tertiaryPage;
    /**
     * The page on screen. initViews sets it to primaryPage, so the adapter and click handlers can
     * read it without a null check.
     */
    private AnalysisPage currentPage;
    /**
     * Supplies records to DateHelper.groupDataIntoPages. Its clear() recalculates summaries rather
     * than emptying anything.
     */
    private Record.RecordSource dataSource;
    /**
     * Makes sure only the first LoadDataTask shows the loading indicator; later reloads from
     * resume or broadcasts run silently.
     */
    private boolean firstLoad = true;
    /**
     * sleepPercent and sportPercent hold the last sync percentage reported per mode.
     * updateProgress shows only the one for the current mode.
     */
    private int sleepPercent = 0;
    private int sportPercent = 0;
    /**
     * Dates covered by the last page viewed. switchPage passes them to the next page's findIndex,
     * so the selection follows the same dates across day, week and month. Both ends start at
     * today.
     */
    private Date[] dateRange = {DateUtils.today(), DateUtils.today()};
    private View clipView;
    /**
     * File written by ImageUtils.compressToPath in shareImage. It is read back for the upload and
     * passed to shareContent.
     */
    private String sharePath;
    private ShareDialog shareDialog;
    private WaitingDialog loadingDialog;
    /**
     * 0 for sport text, 1 for sleep text. Set in shareImage and read later by the reply handler in
     * createHandler to choose the message.
     */
    private int shareType = 0;
    private TextView nonsenseText;
    private ImageView bulbView;
    /**
     * Summary record captured when the share dialog opens, at currentPage.clampIndex(). Both
     * shareImage and the reply handler format their text from it.
     */
    Object selectedItem;

    /**
     * 新的intent
     **/
    @Override
    protected void onNewIntent(Intent intent) {
        /**
         * 必须set一次，否则还是以前的intent
         */
        setIntent(intent);

        // Only the flags are reread here; the pages and data source built in onCreate stay as they
        // were. The onResume that follows a new intent then reloads the data and refreshes the
        // progress bar.
        loadIntentExtras();

    }

    /**
     * 获得Intent的数据
     **/
    private void loadIntentExtras() {
        // A missing extra means device mode, and a missing sportOrSleepFlag means sport.
        showDevOrGps = getIntent().getBooleanExtra("isShowDevOrGps", true);
        setSportOrSleep(getIntent().getIntExtra("sportOrSleepFlag", 0));

        LogHelper.pp("isShowDevOrGps", showDevOrGps, "sportOrSleepFlag",
                sportOrSleep);
    }

    /**
     * Value sportOrSleep had before its last change. updateTransition compares the two so that it
     * flips the backgrounds once per real change.
     */
    private int lastSportOrSleep;

    /**
     * 设置sportOrSleep
     **/
    private void setSportOrSleep(int sportOrSleepFlag) {
        // The old value must be saved before overwriting, or updateTransition could not see that
        // the mode changed.
        lastSportOrSleep = sportOrSleep;
        sportOrSleep = sportOrSleepFlag;
    }

    /**
     * 切换sportOrSleep
     **/
    private void toggleSportOrSleep() {
        // Any value other than 1 toggles to 1, and 1 toggles to 0. Message 1002 then redraws the
        // progress bar with the percent for the new mode.
        setSportOrSleep(sportOrSleep == 1 ? 0 : 1);
        handler.sendEmptyMessage(1002);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);

        loadIntentExtras();
        // Shown during the upload in shareImage and dismissed by the reply handler or by a failed
        // request.
        loadingDialog = new WaitingDialog(this, false, getString(R.string.wanka_138), null);
        needShowLoading = false;
        // Both branches set all three pages and dataSource before initViews, which calls
        // switchPage(primaryPage) and needs them.
        if (showDevOrGps) {// 设备运动，页面是：日，周，月
            primaryPage = new DaySportPage();
            secondaryPage = new WeekSportSource();
            tertiaryPage = new MonthSportPage();
            // Device mode: records are DaySummary rows. clear() recalculates all summaries, which
            // LoadDataTask does before grouping.
            dataSource = new Record.RecordSource() {

                @Override
                public Record createRecord(Date day) {
                    return findSummary(day);
                }

                @Override
                public List<DaySummary> getRecords() {
                    return DaySummaryHelper.loadSummaries(-1, false);
                }

                public DaySummary findSummary(Date day) {
                    return DaySummaryHelper.newSummary(day);
                }

                @Override
                public void clear() {
                    DaySummaryHelper.calculateAll();
                }
            };
        } else {// gps运动

            // GPS mode builds the same three page types and source, backed by GpsDaySummary rows.
            primaryPage = new DayGpsPage();
            secondaryPage = new WeekGpsSource();
            tertiaryPage = new MonthGpsPage();
            dataSource = new Record.RecordSource() {

                @Override
                public Record createRecord(Date day) {
                    return findSummary(day);
                }

                @Override
                public List<GpsDaySummary> getRecords() {
                    return GpsDaySummaryHelper.loadSummaries(-1);
                }

                public GpsDaySummary findSummary(Date day) {
                    return GpsDaySummaryHelper.newSummary(day);
                }

                @Override
                public void clear() {
                    GpsDaySummaryHelper.calculateAll();
                }
            };
        }
        // Must come after the pages and dataSource are chosen, because it selects the first page
        // and builds the receiver that reloads from dataSource.
        initViews();

    }

    /**
     * 更新标题
     */
    private void updateTitle() {
        // Device mode has a sport title and a sleep title; GPS mode has a single title whatever
        // sportOrSleep holds.
        if (showDevOrGps) {
            if (sportOrSleep == 0) {
                setTitle(getString(R.string.wanka_175));
            } else {
                setTitle(getString(R.string.wanka_176));
            }
        } else {
            setTitle(getString(R.string.gps_sport_record));
        }
    }

    /**
     * 生命周期
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so that data synced while the screen was away is shown.
        new LoadDataTask().executeLocal();// 处理数据
        // Registered here and unregistered in onPause, so the pair always balances. The receiver
        // itself is created once in initViews.
        registerSportReceiver();// 注册广播接收者
        // Redraws the progress bar from the stored percents, since broadcasts are not received
        // while paused.
        handler.sendEmptyMessage(1002);
    }

    /**
     * 注册广播接收者
     */
    private void registerSportReceiver() {
        IntentFilter filter = new IntentFilter();
        // The handler built in initViews tells these two actions apart by comparing msg.what with
        // each action's String.hashCode().
        filter.addAction("ACTION_SPORT_DATA_CHANGED");// 运动数据变化
        filter.addAction("ACTION_ANIMATION_FOR_REMAIN_BLOCK_PERCENT");// 进度条
        registerReceiver(receiver, filter);
    }

    /**
     * 生命周期
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume; no broadcast reaches the handler after this.
        unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver;

    /**
     * 初始化界面控件
     */
    private void initViews() {
        // Action Bar
        updateTitle();// 更新标题
        // The right action-bar button shows the share icon, and onRightImageBtnClick starts the
        // share.
        showRightImageButton();// 显示右边的图片按钮
        setRightImageBtnBg(R.drawable.ico_share);// 设置图片资源

        dataGrid = (GridView) ViewUtils.findView(this, R.id.gv_show_data);
        barChart = (BarChartView) ViewUtils.findView(this, R.id.bar_chart);
        titleView = ViewUtils.findView(this, R.id.base_titleView_top);
        scrollView = (ScrollView) ViewUtils.findView(this, R.id.scrollview);
        switchButton = (ImageButton) ViewUtils.findView(this, R.id.ib_switch_sport_sleep);
        leftButton = (ImageButton) ViewUtils.findView(this, R.id.ib_left_ico);
        rightButton = (ImageButton) ViewUtils.findView(this, R.id.ib_right_ico);
        clipView = ViewUtils.findView(this, R.id.clip_view);
        nonsenseText=(TextView) ViewUtils.findView(this,R.id.tv_nonsense);
        bulbView=(ImageView) ViewUtils.findView(this, R.id.iv_bulb);
        progressBar= (ProgressBar) findViewById(R.id.pro_bar);
        loadingText= (TextView) findViewById(R.id.loading_textView);
        loadingLayout= (LinearLayout) findViewById(R.id.loading_ll);

        // GPS运动不显示运动/睡眠切换按钮
        switchButton.setVisibility(showDevOrGps ? View.VISIBLE : View.GONE);

        // ------------------------------------------
        touchHelper = new TouchDispatcher(new TouchDispatcher.TouchListener() {

            @Override
            public boolean onDown(MotionEvent ev) {
                barChart.setInterceptViewGroup(null);
                return false;
            }

            @Override
            public boolean onUp(MotionEvent ev, float moveX, float moveY) {
                barChart.setInterceptViewGroup(scrollView);
                return false;
            }
        });

        // Each grid touch goes to touchHelper and is then forwarded to barChart. The chart's
        // return value decides whether the grid consumes it, so gestures over the figures act on
        // the chart.
        dataGrid.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchHelper.onTouchEvent(event);
                return barChart.dispatchTouchEvent(event);
            }
        });
        // A TransitionDrawable; updateTransition reverses it together with the chart background
        // when the mode changes.
        titleView.setBackgroundResource(R.drawable.analysis_red_blue_transition);
        barChart.setInterceptViewGroup(scrollView);

        dataAdapter = new GridDataAdapter(this);

        // Messages arrive with what set to an action's hashCode. Progress messages carry the
        // remaining percent as an Integer in obj and the mode in arg1.
        receiver = new ActionBroadcastReceiver(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == "ACTION_SPORT_DATA_CHANGED".hashCode()) {
                    // 对设备运动（睡眠和运动）才处理
                    if (showDevOrGps) {
                        // Only device data is reloaded on sync broadcasts; GPS mode ignores them.
                        new LoadDataTask().executeLocal();
                    }
                } else if (msg.what == "ACTION_ANIMATION_FOR_REMAIN_BLOCK_PERCENT".hashCode()) {
                    //更新进度条
                    int leftProgress = (Integer) msg.obj;
                    // 0 updates the sport percent and 1 the sleep percent. Any other flag changes
                    // nothing, but the progress bar is still redrawn.
                    int flag = msg.arg1;
                    if (flag == 0) {
                        sportPercent = leftProgress;
                    } else if (flag == 1) {
                        sleepPercent = leftProgress;
                    }
                    updateProgress();
                }
            }
        });

        // Chart selections and clicks come back through onSelected and onClicked.
        barChart.setDataCallback(this);
        // switchPage sets currentPage before the adapter is attached, so the adapter's getCount
        // never sees a null page.
        switchPage(primaryPage);
        // With no animation, backgrounds are snapped to the mode from the intent. For example, a
        // sleep flag of 1 leaves lastSportOrSleep at 0, so both transitions reverse at once.
        updateTransition(false);
        dataGrid.setAdapter(dataAdapter);
    }

    /**
     * The page type is read from the class of the page's date helper. Right moves month to week,
     * week to day, and from day opens the day screen. Left moves day to week and week to month,
     * and does nothing on the month page.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_right_ico:
                if (currentPage.getDateHelper() instanceof MonthDateHelper) {
                    switchPage(secondaryPage);
                } else if (currentPage.getDateHelper() instanceof WeekDateFormatter) {
                    switchPage(primaryPage);
                } else if (currentPage.getDateHelper() instanceof DayDateHelper) {
                    // Passing false means GPS mode opens nothing from this button; only device
                    // mode opens the day screen.
                    openDevicePage(false);
                }
                break;
            case R.id.ib_left_ico:
                if (currentPage.getDateHelper() instanceof WeekDateFormatter) {
                    switchPage(tertiaryPage);
                } else if (currentPage.getDateHelper() instanceof DayDateHelper) {
                    switchPage(secondaryPage);
                } else if (currentPage.getDateHelper() instanceof DayDateHelper) {
                    openDevicePage(false);
                }
                break;
            case R.id.ib_switch_sport_sleep:
                switchSportSleep();
                break;
        }

    }

    /**
     * 更新灯泡的可见性
     */
    private void updateBulbVisibility() {
        // The sleep evaluation shows only for a SportPage in sleep mode with a bar selected and a
        // non-zero sleep total. Otherwise the text and bulb are hidden.
        boolean willShowText=false;
        if (currentPage != null && currentPage instanceof SportPage
                && sportOrSleep == 1 && currentPage.getSelectedIndex() != -1) {
            DaySummary selectedItem = (DaySummary) currentPage.getItems().get(
                    currentPage.getSelectedIndex());
            // Every total is divided by the page's day count to give a daily mean. For example, a
            // week with a sleepTotal of 50400 and 7 days passes 7200.
            int count=currentPage.getDayCount();
            if(selectedItem.getSleepTotal()!=0) {
                String evaluate = SleepEvaluator.getSleepEvaluation(selectedItem.getSleepTotal()/ count,
                        selectedItem.getSleepDeepDuration() / count, selectedItem.getSleepShallowDuration() / count,
                        selectedItem.getSleepWakeupDuration() / count, selectedItem.getSleepWakeupTimes() / count);
                nonsenseText.setText(evaluate);
                willShowText=true;
            }
        }
        nonsenseText.setVisibility(willShowText?View.VISIBLE:View.GONE);
        bulbView.setVisibility(willShowText?View.VISIBLE:View.GONE);
    }

    /**
     * 切换页面
     */

    private void switchPage(AnalysisPage page) {
        // 记录这次看到的日期区域
        if (currentPage != null) {
            // Saves the old page's range before replacing it. When LoadDataTask passes currentPage
            // itself, this stores the page's own range, so the reload reselects the same dates.
            dateRange = currentPage.getDateRange();
        }
        // Button backgrounds, chart series, chart data with its initial selection, the grid and
        // the evaluation are all refreshed from the new page, so none keeps the old page's state.
        currentPage = page;
        // 左边按钮图片
        leftButton.getBackground().setLevel(page.getType());
        // 右边按钮图片
        rightButton.getBackground().setLevel(page.getTitleRes());
        // 运动或睡眠
        barChart.setN(sportOrSleep);
        // 更新图表
        barChart.updateData(page.getChartData(), page.getIconRes(),
                page.findIndex(dateRange[0], dateRange[1]));
        // 数据
        dataAdapter.notifyDataSetChanged();
        // 睡眠评价和灯泡

        updateBulbVisibility();
    }

    /**
     * 切换运动或睡眠
     */
    private void switchSportSleep() {
        // The toggle comes first so that updateTransition sees the change against
        // lastSportOrSleep. Pages are not rebuilt, so the selected bar is kept.
        toggleSportOrSleep();
        updateTransition(true);
        barChart.setN(sportOrSleep);
        // 图例
        barChart.notifyDataChanged();
        // 数据
        dataAdapter.notifyDataSetChanged();
        // 睡眠评价和灯泡
        updateBulbVisibility();
    }

    /**
     * 更新背景
     */
    private void updateTransition(boolean animation) {
        // 500 ms for an animated switch; 0 snaps the background at once.
        int dutation = 500;
        updateTitle();
        // reverseTransition flips direction on every call, so a second call for the same change
        // would undo it. Syncing lastSportOrSleep here makes later calls, such as the one after
        // each reload, leave the backgrounds alone.
        if (lastSportOrSleep != sportOrSleep) {
            // 切换背景
            ((TransitionDrawable) barChart.getBackground())
                    .reverseTransition(animation ? dutation : 0);
            ((TransitionDrawable) titleView.getBackground())
                    .reverseTransition(animation ? dutation : 0);
            lastSportOrSleep = sportOrSleep;
        }

        // 颜色
        barChart.setxLabelColorStateList(getResources().getColorStateList(
                sportOrSleep == 0 ? R.color.text_gray_red_select_selector
                        : R.color.text_gray_blue_select_selector));
        // 按钮
        switchButton.getBackground().setLevel(sportOrSleep);
    }

    /**
     * Intentionally empty: tapping the title does nothing on this screen.
     */
    @Override
    protected void onTitleClick() {
    }

    /**
     * 右侧按钮点击
     **/
    @Override
    protected void onRightImageBtnClick() {
        // The right image button in the action bar is the share button.
        onShare();
    }

    /**
     * Opens the detail screen for the current page's range and mode, titled with the selected
     * bar's label. It is reached only from a bar click in GPS mode.
     */
    private void openDetail() {
        Intent intent = new Intent(this, AnalysisDetailActivity.class);

        Date[] dates = currentPage.getDateRange();
        intent.putExtra("isSportOrSleep", sportOrSleep);
        intent.putExtra("isShowDevOrGps", showDevOrGps);
        intent.putExtra("start", dates[0]);
        intent.putExtra("end", dates[1]);
        intent.putExtra("timeRangeStr",
                currentPage.getChartData().getLabel(currentPage.getSelectedIndex()));

        startActivity(intent);
        overridePendingTransition(R.anim.view_alpha_in, R.anim.view_alpha_out);
    }

    /**
     * Chart callback: stores the index on the page and refreshes the grid, whose rows depend on
     * the selection.
     */
    @Override
    public void onSelected(int selectedIndex) {
        LogHelper.pp("选中：", selectedIndex);
        if (currentPage != null) {
            currentPage.setSelectedIndex(selectedIndex);
        }
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * A bar click on the month page goes to the week page and on the week page to the day page. On
     * the day page it selects the bar first, so the opened screen uses that day.
     */
    @Override
    public void onClicked(int clickedIndex) {
        if (currentPage.getDateHelper() instanceof MonthDateHelper) {
            switchPage(secondaryPage);
        } else if (currentPage.getDateHelper() instanceof WeekDateFormatter) {
            switchPage(primaryPage);
        } else if (currentPage.getDateHelper() instanceof DayDateHelper) {
            onSelected(clickedIndex);
            openDevicePage(true);
        }
    }

    /**
     * isTodayCrash is true only for bar clicks. Device mode opens the sport or sleep day screen
     * with the first date of the page's range, formatted with R.string.date_format. GPS mode opens
     * the detail screen only when the flag is true.
     */
    private void openDevicePage(boolean isTodayCrash) {
        if (showDevOrGps) {
            // 打开设备运动，睡眠
            if (sportOrSleep == 0) {
                Intent intent = new Intent(this, TodaySportActivity.class);
                intent.putExtra("date",
                        DateUtils.formatDate(currentPage.getDateRange()[0],
                                getString(R.string.date_format)));
                startActivity(intent);
                overridePendingTransition(R.anim.view_alpha_in, R.anim.view_alpha_out);
            } else if (sportOrSleep == 1) {
                Intent intent = new Intent(this, TodaySleepActivity.class);
                intent.putExtra("date",
                        DateUtils.formatDate(currentPage.getDateRange()[0],
                                getString(R.string.date_format)));
                startActivity(intent);
                overridePendingTransition(R.anim.view_alpha_in, R.anim.view_alpha_out);
            }
        } else if (isTodayCrash) {// 打开gps运动历史
            openDetail();
        }
    }


    // 进度条增长到100%后，给它1s时间消失
    Handler handler = new Handler() {
        // 1001 fades and shrinks loadingLayout towards its centre over 1 s and hides it. 1002
        // redraws the progress bar from the stored percents.
        @Override
        public void handleMessage(Message msg) {
            /**
             * 隐藏进度条
             */
            if (msg.what == 1001) {
                // Animates only a visible bar, so the many 1001 messages sent at 0% do not replay
                // the fade.
                if (loadingLayout.getVisibility() == View.VISIBLE) {

                    AnimationSet set = new AnimationSet(true);
                    set.setInterpolator(new AccelerateDecelerateInterpolator());
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(1000);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnimation.setDuration(1000);
                    set.addAnimation(alphaAnimation);
                    set.addAnimation(scaleAnimation);
                    loadingLayout.startAnimation(set);
                    loadingLayout.setVisibility(View.GONE);
                }
            } else if (msg.what == 1002) {
                updateProgress();
            }
        }
    };
    private LinearLayout loadingLayout;
    private TextView loadingText;
    private ProgressBar progressBar;

    /**
     * Uses the percent for the current mode. Values from 1 to 99 show the bar with that percent,
     * for example 45 sets the bar to 45 and the label ends in "45%". At 100 the full bar stays for
     * 1 s before it hides, and 0, negative values and values above 100 hide it now.
     */
    private void updateProgress() {
        if (sportOrSleep == 0) {
            if (sportPercent > 0 && sportPercent < 100) {
                progressBar.setProgress(sportPercent);
                loadingText.setText(getString(R.string.wanka_184) + sportPercent + "%");
                // Visibility is set only when the layout is GONE, so repeated updates during a
                // sync do not touch it.
                if (loadingLayout.getVisibility() == View.GONE)
                    loadingLayout.setVisibility(View.VISIBLE);
            } else if (sportPercent == 100) {
                progressBar.setProgress(sportPercent);
                loadingText.setText(getString(R.string.wanka_184) + sportPercent + "%");
                handler.sendEmptyMessageDelayed(1001, 1000);
            } else {
                handler.sendEmptyMessage(1001);
            }
        } else {
            if (sleepPercent > 0 && sleepPercent < 100) {
                progressBar.setProgress(sleepPercent);
                loadingText.setText(getString(R.string.wanka_185) + sleepPercent + "%");
                if (loadingLayout.getVisibility() == View.GONE)
                    loadingLayout.setVisibility(View.VISIBLE);
            } else if (sleepPercent == 100) {
                progressBar.setProgress(sleepPercent);
                loadingText.setText(getString(R.string.wanka_185) + sleepPercent + "%");
                handler.sendEmptyMessageDelayed(1001, 1000);
            } else {
                handler.sendEmptyMessage(1001);
            }
        }

    }

    /**
     * Recalculates and regroups records off the UI thread, then redraws the current page. It is
     * started from onResume and from sync broadcasts in device mode.
     */
    class LoadDataTask extends MyAsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // The flag is cleared before showing, so only the very first load shows the indicator.
            if (firstLoad) {
                firstLoad = false;
                showLoading();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Summaries are recalculated before grouping so that the pages see freshly synced
            // data.
            dataSource.clear();
            // Fills all three pages at once, so switching between day, week and month after a load
            // needs no further query.
            DateHelper.groupDataIntoPages(primaryPage, secondaryPage,
                    tertiaryPage, dataSource);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Redrawing currentPage keeps both the page the user was on and, through its saved
            // range, the selected dates. updateTransition(false) then syncs colours and the button
            // without animating.
            dismisLoading();
            switchPage(currentPage);
            updateTransition(false);
        }
    }

    /**
     * Built with no items and resource 0. getCount and getView read currentPage directly, and
     * switchPage, onSelected and the mode switch call notifyDataSetChanged to redraw it.
     */
    class GridDataAdapter extends ArrayAdapter<String> {

        public GridDataAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            // With no bar selected the grid is empty.
            if (currentPage.getSelectedIndex() == -1) {
                return 0;
            }
            // The number of rows depends on the mode, since sport and sleep show different
            // figures.
            return currentPage.getLabelCount(sportOrSleep);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when there is one; each cell is a TextView inflated from
            // item_data_bar_grid_view.
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_data_bar_grid_view, parent, false);
            } else {
                view = convertView;
            }
            // The page label is a format string filled with buildRow's values. Html.fromHtml
            // parses it, and String.valueOf keeps only the plain text without markup.
            String string = String.valueOf(
                    Html.fromHtml(String.format(currentPage.getLabel(sportOrSleep,position),
                                    currentPage.buildRow(sportOrSleep,position)))
            );
            LogHelper.pp("未处理的原始数据:"+string);
            // Russian turns decimal points into commas and replaces the first unit escape with the
            // second. Both replacements keep the length, so indexes from string still fit mString.
            if(App.getLanguage().equals("ru")){
               String mString=string.replace(".",",").replace("\u041aM","\u043a\u043c");
                if(position==0&&mString.endsWith("\u043a\u043c")){//ru,公里时格式特殊化
                    // For the first cell ending in the unit, a space goes before its last two
                    // characters. For example, "5.20" followed by the unit becomes "5,20", a
                    // space, and then the unit.
                    String strResult = mString.substring(0, string.length() - 2) + " "
                            + mString.substring(string.length() - 2);

                    ((TextView) view).setText(strResult);
                }else {
                    ((TextView) view).setText(mString);
                }
            }else if(App.getLanguage().equals("cs")||App.getLanguage().equals("hu")||App.getLanguage().equals("bg")
                    ||App.getLanguage().equals("hr")||App.getLanguage().equals("pl")
                    ||App.getLanguage().equals("tr")){//cs hu bg hr pl tr,把点号替换成逗号
                // These languages use a decimal comma, so every point becomes a comma.
                String s = string.replace(".", ",");
                ((TextView) view).setText( s);
            }else {
                ((TextView) view).setText( string);
            }
            // The third cell is made invisible but keeps its space, so the grid layout does not
            // shift for custom-brand builds.
            if(position==2&& App.isCustomBrand()){
                view.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    /******** 分享 */
    private static final int UPLOAD_SHARE_PHOTO = "uploadSharePhotoByte"
            .hashCode();

    /**
     * Opens the share dialog for the selected record. Sharing needs external storage, for the
     * image file, and a valid index.
     */
    private void onShare() {
        // 1：判断sd卡是否可用
        if (!ShareDialog.isExternalStorageMounted()) {
            Toast.makeText(AnalysisActivity.this, getString(R.string.not_sd_card), Toast.LENGTH_SHORT).show();
        } else {
            // A result of -1 stops the share with no message.
            if (currentPage.clampIndex() == -1) {
                return;
            }
            // Captured now so that both the local text and the later reply handler describe the
            // record chosen when the dialog opened.
            selectedItem = currentPage.getItems().get(currentPage.clampIndex());
            // The dialog is created once and reused; its share button runs shareImage.
            if (shareDialog == null) {
                shareDialog = new ShareDialog(AnalysisActivity.this);
                shareDialog
                        .setShareListener(new ShareDialog.OnShareClickListener() {

                            @Override
                            public void onShare() {
                                shareImage();
                            }
                        });
            }
            shareDialog.show();
        }
    }

    public void shareImage() {
        // 1. 上传分享图片
        // 参数：
        // nickname、username、type（1/2）、distance、min、date 数据类型,图片byte
        //
        // //注意type:1为运动，2为睡眠

        // 2. 本地分享
        JSONObject param = new JSONObject();

        // The dialog shows only outside the China region. The reply handler in createHandler acts
        // only while it is showing.
        if (!App.isChinaRegion()) {
            loadingDialog.show();
        }

        // Copies the drawing cache onto a white RGB_565 bitmap. RGB_565 has no alpha channel, so
        // transparent areas come out white.
        clipView.setDrawingCacheEnabled(true);
        Bitmap drawingCache = clipView.getDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(drawingCache.getWidth(), drawingCache.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRGB(255, 255, 255);
        canvas.drawBitmap(drawingCache, 0, 0, new Paint());
        // The bitmap is compressed to a file and recycled right away; the upload later decodes
        // sharePath back.
        sharePath = ImageUtils.compressToPath(bitmap);
        bitmap.recycle();
        clipView.setDrawingCacheEnabled(false);
        System.gc();

        // In the China region the text is built here and shared at once with an empty link. The
        // upload block below still runs afterwards unless the text is empty.
        if (App.isChinaRegion()) { //国内分享
            shareDialog.cancel();
            String add = "";
            // shareType is 0 for sport and 1 for sleep, from sportOrSleep and the item type, as the
            // upload block below sets it.
            shareType = selectedItem instanceof DaySummary ? sportOrSleep : 0;
            if (shareType == 0) {
                if (selectedItem instanceof DaySummary) {   //针对运动中的日、周、月
                    DaySummary thisDayData = (DaySummary) selectedItem;
                    currentPage.getDateHelper().formatTitle(thisDayData.getDate());
                    int n = currentPage.getDayCount();
                    // One day shows the totals. Longer pages show per-day averages using integer
                    // division, for example 35 sport times over 7 days gives 5.
                    if (n == 1) {
                        Log.e("", "");
                        add= getString(R.string.wanka_178,
                                thisDayData.getSportTimes(),
                                DistanceFormatter.formatKm(thisDayData
                                        .getDistance()),
                                DistanceFormatter
                                        .formatKmOneDecimal(thisDayData
                                                .getCalorie()));
                    } else {
                        add= getString(R.string.wanka_179,
                                thisDayData.getSportTimes()
                                        / n,
                                DistanceFormatter.formatKm(thisDayData
                                        .getDistance() / n), DistanceFormatter
                                        .formatKmOneDecimal(thisDayData
                                                .getCalorie() / n));
                    }
                } else if (selectedItem instanceof GpsDaySummary) {
                    GpsDaySummary thisDayData = (GpsDaySummary) selectedItem;
                    currentPage.getDateHelper().formatTitle(thisDayData.getDate());

                    int sportDuration = thisDayData.getSportDuration();
                    int n = currentPage.getDayCount();

                    if (n == 1) {
                        String duration = "";
                        // Seconds are formatted as hours and minutes, as minutes, or as 0 or 1
                        // minute. For example, 5430 s gives 1 hour and 30 minutes (5430/3600 is 1,
                        // 5430/60 is 90, and 90%60 is 30).
                        if (sportDuration >= 60 * 60) {
                            duration = sportDuration / 60 / 60
                                    + getString(R.string.wanka_38)
                                    + sportDuration / 60 % 60
                                    + getString(R.string.wanka_39);
                        } else if (sportDuration >= 60) {
                            duration = sportDuration / 60
                                    + getString(R.string.wanka_39);
                        } else {
                            // 不足一分钟：0秒写0分钟，否则写1分钟
                            if (sportDuration == 0) {
                                duration = "0" + getString(R.string.wanka_39);
                            } else {
                                duration = "1" + getString(R.string.wanka_39);
                            }

                        }
                        // Distance is divided by 1000 and shown with two decimals; calorie is
                        // divided by 1000 and shown with one decimal.
                        add= getString(R.string.wanka_180,
                                String.format("%.2f", thisDayData.getDistance() / 1000.0),
                                duration,
                                String.format("%.1f", thisDayData.getCalorie() / 1000.0));
                    } else {
                        // The duration is averaged per day before formatting, so the same hour and
                        // minute rules apply to the mean.
                        sportDuration = sportDuration / n;
                        String duration = "";
                        if (sportDuration >= 60 * 60) {
                            duration = sportDuration / 60 / 60
                                    + getString(R.string.wanka_38)
                                    + sportDuration / 60 % 60
                                    + getString(R.string.wanka_39);
                        } else if (sportDuration >= 60) {
                            duration = sportDuration / 60
                                    + getString(R.string.wanka_39);
                        } else {

                            // 不足一分钟：0秒写0分钟，否则写1分钟
                            if (sportDuration == 0) {
                                duration = "0" + getString(R.string.wanka_39);
                            } else {
                                duration = "1" + getString(R.string.wanka_39);
                            }

                        }

                        add= getString(R.string.wanka_181,
                                String.format("%.2f", thisDayData.getDistance() / n / 1000.0),
                                duration,
                                String.format("%.1f", thisDayData.getCalorie() / n / 1000.0));
                    }
                }
            } else {
                if (selectedItem instanceof DaySummary) {
                    DaySummary thisDayData = (DaySummary) selectedItem;
                    int sleepTotal = thisDayData.getSleepTotal();
                    String dateStr = currentPage.getDateHelper().formatTitle(thisDayData.getDate());
                    int n = currentPage.getDayCount();
                    String duration = "";
                    String duration2 = "";
                    if (n == 1) {
                        // Sleep has no under-a-minute case, so anything below 60 s shows as 0
                        // minutes.
                        if (sleepTotal >= 60 * 60) {
                            duration = sleepTotal / 60 / 60
                                    + getString(R.string.wanka_38)
                                    + sleepTotal / 60 % 60
                                    + getString(R.string.wanka_39);
                        } else {
                            duration = sleepTotal / 60
                                    + getString(R.string.wanka_39);
                        }
                        // Quality is the integer percent of the user's sleep goal. For example,
                        // 25200 with a goal of 28800 gives 87.
                        int qualityNum = App.getInstance().getUserInfo().getSleepGoal();
                        int quality = sleepTotal * 100 / qualityNum;

                        add= getString(R.string.wanka_182, dateStr,
                                duration, quality);
                    } else {
                        if (sleepTotal >= 60 * 60) {
                            duration = sleepTotal / 60 / 60
                                    + getString(R.string.wanka_38)
                                    + sleepTotal / 60 % 60
                                    + getString(R.string.wanka_39);
                        } else {
                            duration = sleepTotal / 60
                                    + getString(R.string.wanka_39);
                        }
                        // n of 0 is treated as 1 so that the mean can be divided.
                        int days = (n == 0) ? 1 : n;
                        int mean = sleepTotal / days;
                        if (mean >= 60 * 60) {
                            duration2 = mean / 60 / 60
                                    + getString(R.string.wanka_38)
                                    + mean / 60 % 60
                                    + getString(R.string.wanka_39);
                        } else {
                            duration2 = mean / 60
                                    + getString(R.string.wanka_39);
                        }
                        // Shows the page's total sleep and its daily mean. For example, 176400 s
                        // over 7 days gives 49 hours total and a 7-hour mean.
                        add= getString(R.string.wanka_183, dateStr,
                                duration, duration2);
                    }
                }
            }
            // Empty text, which occurs when the selected record matches neither type branch, stops
            // the share. The return also skips the upload below.
            if (add.equals("")) {
                return;
            } else {
                shareDialog.shareContent(add, "", sharePath);
            }
        }


        // Builds the upload request. Any failure here, including JSON and bitmap errors, is
        // printed and closes the loading dialog.
        try {
            // The upload always carries the nickname, the user id and a ".jpg" suffix, followed by
            // the mode-specific fields.
            param.put("nickname", App.getInstance().getUserInfo().getNick());
            param.put("username", App.getLoginUserId());
            param.put("suffix", ".jpg");

            if (selectedItem instanceof DaySummary) {   //针对运动中的日、周、月
                DaySummary thisDayData = (DaySummary) selectedItem;
                if (sportOrSleep == 0) {
                    shareType = 0;

                    //  运动的分钟
                    int sportMin = thisDayData.getSportDuration() / 60;
                    if (sportMin <= 0) {
                        if (thisDayData.getSportDuration() > 0) {
                            sportMin = 1;
                        } else {
                            sportMin = 0;
                        }
                    }
                    param.put("type", 1);
                    // A day count of 0 is treated as 1 in each division. Locale.US keeps a decimal
                    // point in the distance whatever the device language is.
                    param.put("min", sportMin / (currentPage.getDayCount() == 0 ? 1 : currentPage.getDayCount()));
                    param.put("distance",
                            String.format(Locale.US, "%.2f", thisDayData.getDistance() / (currentPage.getDayCount() == 0 ? 1 : currentPage.getDayCount()) / 1000.0));
                    // The "date" field carries the page's day count, not a date.
                    param.put("date", currentPage.getDayCount());
                } else {
                    shareType = 1;

                    // Type 2 sends sleep hours per day with one decimal. The integer division by
                    // the day count happens first, for example 176400/7 is 25200, which gives
                    // "7.0".
                    param.put("type", 2);
                    param.put("totalSleepLen", String.format(Locale.US, "%.1f", thisDayData.getSleepTotal() / (currentPage.getDayCount() == 0 ? 1 : currentPage.getDayCount()) / 60.0 / 60.0));
                    param.put("deepSleepLen", String.format(Locale.US, "%.1f", thisDayData.getSleepDeepDuration() / (currentPage.getDayCount() == 0 ? 1 : currentPage.getDayCount()) / 60.0 / 60.0));
                    param.put("lightSleepLen", String.format(Locale.US, "%.1f", thisDayData.getSleepShallowDuration() / (currentPage.getDayCount() == 0 ? 1 : currentPage.getDayCount()) / 60.0 / 60.0));


                }

            } else if (selectedItem instanceof GpsDaySummary) {
                // GPS records are always sent as sport, type 1, with the same minute rounding and
                // per-day division as device sport.
                GpsDaySummary thisDayData = (GpsDaySummary) selectedItem;
                shareType = 0;

                //  运动的分钟
                int sportMin = thisDayData.getSportDuration() / 60;
                if (sportMin <= 0) {
                    if (thisDayData.getSportDuration() > 0) {
                        sportMin = 1;
                    } else {
                        sportMin = 0;
                    }
                }
                param.put("type", 1);
                param.put("min", sportMin / (currentPage.getDayCount() == 0 ? 1 : currentPage.getDayCount()));
                param.put("distance",
                        String.format(Locale.US, "%.2f", thisDayData.getDistance() / (currentPage.getDayCount() == 0 ? 1 : currentPage.getDayCount()) / 1000.0));
                param.put("date", currentPage.getDayCount());

            }

            // 参数赋值完毕

            Log.i("share", param.toString());
            // Decodes the saved share file and sends it as PNG bytes, under the method name
            // "uploadSharePhotoByte". That string's hashCode is UPLOAD_SHARE_PHOTO, which the
            // reply handler matches.
            Bitmap uploadBitmap = BitmapFactory.decodeFile(sharePath);

            new RequestTask().execute(param.toString(), BitmapUtils.toPngBytes(uploadBitmap), "uploadSharePhotoByte");
            // Safe to recycle here because the bytes were already taken when the request was
            // built.
            uploadBitmap.recycle();

        } catch (Exception e) {
            // On any failure the stack trace is printed. If the dialog is up, it is dismissed with
            // a failure toast.
            e.printStackTrace();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                Toast.makeText(AnalysisActivity.this,
                        getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * 处理网络数据返回
     */
    @Override
    protected Handler createHandler() {
        // Receives network replies. Only the share upload is handled here; everything else goes to
        // the base Handler.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == UPLOAD_SHARE_PHOTO) {
                    // Replies are processed only while the loading dialog is up, which never
                    // happens in the China region because shareImage does not show it there.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        Log.i("share", msg.toString());
                        loadingDialog.dismiss();
                        // No result or "500" shows a time-out toast. "time_out" is silent. A
                        // result without "http" (an http: or https: link) shows a failure toast. Anything else is taken as
                        // the image link for the share.
                        if (msg.obj == null || msg.obj.toString().equals("500")) {
                            Toast.makeText(AnalysisActivity.this,
                                    getString(R.string.time_out), Toast.LENGTH_SHORT).show();
                        } else if (msg.obj.toString().equals("time_out")) {
                            // 超时不提示
                        } else if (msg.obj.toString().indexOf("http") == -1) {
                            Toast.makeText(AnalysisActivity.this,
                                    getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // On success the same text as the local path is rebuilt from
                            // selectedItem and shareType. It is shared with the returned link.
                            shareDialog.cancel();
                            String add = "";
                            if (shareType == 0) {
                                if (selectedItem instanceof DaySummary) {   //针对运动中的日、周、月
                                    DaySummary thisDayData = (DaySummary) selectedItem;
                                    currentPage.getDateHelper().formatTitle(thisDayData.getDate());
                                    int n = currentPage.getDayCount();
                                    // One day shows the totals; longer pages divide sport times,
                                    // distance and calorie by the day count.
                                    if (n == 1) {
                                        add= getString(R.string.wanka_178,
                                                thisDayData.getSportTimes(),
                                                DistanceFormatter.formatKm(thisDayData
                                                        .getDistance()),
                                                DistanceFormatter
                                                        .formatKmOneDecimal(thisDayData
                                                                .getCalorie()));
                                    } else {
                                        add= getString(R.string.wanka_179,
                                                thisDayData.getSportTimes()
                                                        / n,
                                                DistanceFormatter.formatKm(thisDayData
                                                        .getDistance() / n), DistanceFormatter
                                                        .formatKmOneDecimal(thisDayData
                                                                .getCalorie() / n));
                                    }
                                } else if (selectedItem instanceof GpsDaySummary) {
                                    GpsDaySummary thisDayData = (GpsDaySummary) selectedItem;
                                    currentPage.getDateHelper().formatTitle(thisDayData.getDate());

                                    int sportDuration = thisDayData.getSportDuration();
                                    int n = currentPage.getDayCount();

                                    // The hour, minute and under-a-minute rules match the local
                                    // share path, so both give the same text.
                                    if (n == 1) {
                                        String duration = "";
                                        if (sportDuration >= 60 * 60) {
                                            duration = sportDuration / 60 / 60
                                                    + getString(R.string.wanka_38)
                                                    + sportDuration / 60 % 60
                                                    + getString(R.string.wanka_39);
                                        } else if (sportDuration >= 60) {
                                            duration = sportDuration / 60
                                                    + getString(R.string.wanka_39);
                                        } else {
                                            // 不足一分钟：0秒写0分钟，否则写1分钟
                                            if (sportDuration == 0) {
                                                duration = "0" + getString(R.string.wanka_39);
                                            } else {
                                                duration = "1" + getString(R.string.wanka_39);
                                            }

                                        }
                                        add= getString(R.string.wanka_180,
                                                String.format("%.2f", thisDayData.getDistance() / 1000.0),
                                                duration,
                                                String.format("%.1f", thisDayData.getCalorie() / 1000.0));
                                    } else {
                                        // The GPS duration is averaged per day before it is
                                        // formatted.
                                        sportDuration = sportDuration / n;
                                        String duration = "";
                                        if (sportDuration >= 60 * 60) {
                                            duration = sportDuration / 60 / 60
                                                    + getString(R.string.wanka_38)
                                                    + sportDuration / 60 % 60
                                                    + getString(R.string.wanka_39);
                                        } else if (sportDuration >= 60) {
                                            duration = sportDuration / 60
                                                    + getString(R.string.wanka_39);
                                        } else {

                                            // 不足一分钟：0秒写0分钟，否则写1分钟
                                            if (sportDuration == 0) {
                                                duration = "0" + getString(R.string.wanka_39);
                                            } else {
                                                duration = "1" + getString(R.string.wanka_39);
                                            }

                                        }

                                        add= getString(R.string.wanka_181,
                                                String.format("%.2f", thisDayData.getDistance() / n / 1000.0),
                                                duration,
                                                String.format("%.1f", thisDayData.getCalorie() / n / 1000.0));
                                    }
                                }
                            } else {
                                if (selectedItem instanceof DaySummary) {
                                    DaySummary thisDayData = (DaySummary) selectedItem;
                                    int sleepTotal = thisDayData.getSleepTotal();
                                    String dateStr = currentPage.getDateHelper().formatTitle(thisDayData.getDate());
                                    Log.i("share", msg.toString());
                                    int n = currentPage.getDayCount();
                                    String duration = "";
                                    String duration2 = "";
                                    // A single day shows the duration and its percent of the sleep
                                    // goal; longer pages show the total and the daily mean.
                                    if (n == 1) {
                                        if (sleepTotal >= 60 * 60) {
                                            duration = sleepTotal / 60 / 60
                                                    + getString(R.string.wanka_38)
                                                    + sleepTotal / 60 % 60
                                                    + getString(R.string.wanka_39);
                                        } else {
                                            duration = sleepTotal / 60
                                                    + getString(R.string.wanka_39);
                                        }
                                        int qualityNum = App.getInstance().getUserInfo().getSleepGoal();
                                        // Integer percent, for example 25200 with a goal of 28800
                                        // gives 87.
                                        int quality = sleepTotal * 100 / qualityNum;

                                        add= getString(R.string.wanka_182, dateStr,
                                                duration, quality);
                                    } else {
                                        if (sleepTotal >= 60 * 60) {
                                            duration = sleepTotal / 60 / 60
                                                    + getString(R.string.wanka_38)
                                                    + sleepTotal / 60 % 60
                                                    + getString(R.string.wanka_39);
                                        } else {
                                            duration = sleepTotal / 60
                                                    + getString(R.string.wanka_39);
                                        }
                                        // A day count of 0 is treated as 1 so that the mean can be
                                        // divided.
                                        int days = (currentPage.getDayCount() == 0) ? 1 : currentPage.getDayCount();
                                        int mean = sleepTotal / days;
                                        if (mean >= 60 * 60) {
                                            duration2 = mean / 60 / 60
                                                    + getString(R.string.wanka_38)
                                                    + mean / 60 % 60
                                                    + getString(R.string.wanka_39);
                                        } else {
                                            duration2 = mean / 60
                                                    + getString(R.string.wanka_39);
                                        }
                                        add= getString(R.string.wanka_183, dateStr,
                                                duration, duration2);
                                    }
                                }
                            }
                            // Empty text leaves the dialog cancelled and shares nothing.
                            if (add.equals("")) {
                                return;
                            }
                            // Shares the text together with the image link from msg.obj and the
                            // local image file.
                            shareDialog.shareContent(add, msg.obj.toString(), sharePath);

                        }
                    }
                }
            }
        };
    }

}
