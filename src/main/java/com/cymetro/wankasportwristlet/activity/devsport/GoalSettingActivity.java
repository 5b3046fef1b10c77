/*
 * Lets the user pick a sport goal from a scrolling list and saves it to AppSettings. The "type"
 * intent extra picks the mode: "dev" shows step and distance tabs, and any other value shows a
 * single GPS goal list. Each tab change replaces the container with a new GoalPickerFragment,
 * built from a Bundle that holds the options, the labels and a default. The fragment's save button
 * parses the picked value and calls onSave, which writes the setting and finishes the activity.
 * The device goal is always stored as a step count, so the distance tab converts in both
 * directions through StepLengthCalc.
 */
package com.cymetro.wankasportwristlet.activity.devsport;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cymetro.common.base.BaseActivity;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.ListUtil;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.cymetro.wankasportwristlet.util.StepLengthCalc;
import com.cymetro.wankasportwristlet.util.ViewUtils;
import com.cymetro.wankasportwristlet.view.NumberPickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * desc: 运动目标设置
 */
public class GoalSettingActivity extends BaseActivity {

	/**
	 * 1000 to 20000 in steps of 500, giving 39 options, used in GPS mode.
	 */
	private static final ArrayList<Integer> goalOptions = createOptions(1000, 500, 20000);
	/**
	 * 1000 to 12000 in steps of 500, giving 23 options, shown on the distance tab.
	 */
	private static final ArrayList<Integer> distanceGoalOptions = createOptions(1000, 500, 12000);
	/**
	 * 2000 to 20000 in steps of 500, giving 37 options, shown on the step tab.
	 */
	private static final ArrayList<Integer> stepGoalOptions = createOptions(2000, 500, 20000);

	/**
	 * 保存选择结果，并结束Activity
	 */
	public void onSave(int distance) {
		// The argument is the picked number on either tab. The step tab stores it as is, and the
		// distance tab converts it to steps first. The show flag records which tab to reopen next
		// time. If neither tab is checked, nothing is written but the activity still finishes.
		String type = getIntent().getStringExtra("type");
		if ("dev".equals(type)) {
			switch (modeRadioGroup.getCheckedRadioButtonId()) {
				case R.id.rb_step: {
					AppSettings.getInstance().setSportGoal(distance);
					AppSettings.getInstance().setSportGoalShow(false);
					break;
				}
				case R.id.rb_distance: {
					// The stored goal stays in steps, so the distance tab has to convert back with
					// stepsToDistance when it reads the goal.
					int steps = profileHelper.distanceToSteps('0', distance);
					LogHelper.pp("保存>>>>>>>>", steps, distance);
					AppSettings.getInstance().setSportGoal(steps);
					AppSettings.getInstance().setSportGoalShow(true);
					break;
				}
			}
		} else {
			AppSettings.getInstance().setGpsGoal(distance);
		}
		finish();
	}

	private RadioGroup modeRadioGroup;
	private StepLengthCalc profileHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goal_setting);
		//设置标题
		setTitle(getString(R.string.wanka_267));

		modeRadioGroup = (RadioGroup) ViewUtils.findView(this, R.id.rg_tab);
		profileHelper = new StepLengthCalc(App.getInstance().getUserInfo());

		String type = getIntent().getStringExtra("type");
		if ("dev".equals(type)) {
			//显示一个tab
			modeRadioGroup.setVisibility(View.VISIBLE);
			// The listener is registered before the check() call below, so that initial check
			// fires it and shows the first picker.
			modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The stored goal is in steps, and the step tab rounds it up to the nearest
					// option, e.g. 7200 becomes 7500.
					int storedSteps = AppSettings.getInstance().getSportGoal();
					switch (checkedId) {
						case R.id.rb_step: {
							showPicker(getString(R.string.wanka_80),
									getString(R.string.wanka_271),
									stepGoalOptions, selectOption(stepGoalOptions, storedSteps));
							break;
						}
						case R.id.rb_distance: {
							// Converted back to a distance and rounded up the same way; a distance
							// beyond 12000 falls to the last option.
							int storedDistance = profileHelper.stepsToDistance('0', storedSteps);
							LogHelper.pp("读取目标步数/距离", storedSteps, storedDistance);
							int option = selectOption(distanceGoalOptions, storedDistance);
							showPicker(
									getString(R.string.wanka_269),
									getString(R.string.wanka_270),
									distanceGoalOptions, option
							);
							break;
						}
					}
				}
			});
			//选择已保存
			modeRadioGroup.check(AppSettings.getInstance().isSportGoalShow() ? R.id.rb_distance : R.id.rb_step);
		} else {
			//GPS
			modeRadioGroup.setVisibility(View.GONE);
			// The GPS default is passed straight from settings without selectOption, so it is not
			// snapped onto the list.
			showPicker(
					getString(R.string.wanka_269),
					getString(R.string.wanka_270),
					goalOptions,
					AppSettings.getInstance().getGpsGoal());
		}
	}

	/**
	 * 根据目标值查找对应的选项，选取原则：在选项中寻找<b>大于等于目标值</b>且<b>最接近目标值</b>的选项，如果没有则返回最后一项
	 *
	 * @param options 选项
	 * @param target  目标值
	 * @return 目标值应该对应的选项
	 */
	private int selectOption(List<Integer> options, int target) {
		// Starts from the last option as the fallback, and the loop keeps the first option not
		// below the target. For example, target 7200 in the step list gives 7500, and 25000 gives
		// 20000. This relies on the ascending order that createOptions produces.
		int selectOption = ListUtil.getLast(options);
		for (int o : options) {
			if (o >= target) {
				selectOption = o;
				break;
			}
		}
		return selectOption;
	}

	/**
	 * 创建选项列表
	 *
	 * @param start 起始
	 * @param step  步长
	 * @param end   结束
	 * @return 生成的选项列表
	 */
	private static ArrayList<Integer> createOptions(int start, int step, int end) {
		ArrayList<Integer> list = new ArrayList<>();
		// Includes end only when end is reachable from start by whole steps.
		for (; start <= end; start += step)
			list.add(start);
		return list;
	}

	/**
	 * 显示Picker
	 *
	 * @param unit      单位描述
	 * @param suggest   建议描述
	 * @param list      选项
	 * @param defOption 默认选项
	 */
	private void showPicker(String unit, String suggest, ArrayList<Integer> list, int defOption) {
		// Each call builds a fresh fragment and replaces whatever sits in R.id.container, so
		// switching tabs drops the previous picker.
		Bundle b = new Bundle();
		b.putIntegerArrayList("list", list);
		b.putString("unit", unit);
		b.putString("suggest", suggest);
		b.putInt("default", defOption);
		getFragmentManager()
				.beginTransaction()
				.replace(
						R.id.container,
						Fragment.instantiate(this, GoalPickerFragment.class.getName(), b)
				)
				.commit();
	}

	/**
	 * 用于选择的Picker页
	 */
	public static class GoalPickerFragment extends Fragment implements View.OnClickListener, NumberPickerView.SelectListener {

		private String selectedValue;
		private NumberPickerView picker;

		public GoalPickerFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_goal_setting, null);

			TextView unitText = (TextView) ViewUtils.findView(view, R.id.tv_unit);
			TextView suggestText = (TextView) ViewUtils.findView(view, R.id.tv_suggest);
			picker = (NumberPickerView) ViewUtils.findView(view, R.id.picker);
			View saveLayout = ViewUtils.findView(view, R.id.save_layout);

			picker.setOnSelectListener(this);
			picker.setMinTextSize(18);
			picker.setMaxTextSize(22);
			picker.setEdgeFade(true);

			// The labels, list and default come only from the arguments that showPicker writes;
			// without them the picker is left unfilled.
			Bundle b = getArguments();
			if (b != null) {
				String unit = b.getString("unit", getString(R.string.wanka_269));
				String suggest = b.getString("suggest", "xxxxxxxxxxxxx");
				ArrayList<Integer> list = b.getIntegerArrayList("list");
				int defOption = b.getInt("default");
				unitText.setText(unit);
				suggestText.setText(suggest);
				picker.setUnitStr(unit);
				picker.setObjectData(list, defOption);
			}

			saveLayout.setOnClickListener(this);
			return view;
		}

		@Override
		public void onSelect(String view) {
			selectedValue = view;
			LogHelper.pp("选中:>>>", view);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.save_layout:
					int value = 0;
					try {
						// Reads the picker's current text, not the last onSelect value. An
						// unparsable value prints a stack trace and 0 is saved. The host must be a
						// GoalSettingActivity because of the cast below.
						value = Integer.valueOf(picker.getCurrentSelectedStr());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					((GoalSettingActivity) getActivity()).onSave(value);
					break;
			}
		}

	}

}
