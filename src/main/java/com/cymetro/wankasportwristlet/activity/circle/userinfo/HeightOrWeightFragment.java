/*
 * Shows a bottom-sheet number picker for either a whole number on one wheel or a decimal value on
 * two wheels, and returns the selection to the host activity. showHeight and showDecimal set the
 * static decimalMode before the fragment exists and pass the range and initial value in the
 * arguments. onCreateView reads both to choose the layout, hide unused wheels, build the item
 * lists and position them. Wheel listeners keep resultValue current, and OK hands it with
 * decimalMode to an activity implementing OnValueSelectedListener, then pops the
 * "HeightOrWeightFragment" back-stack entry.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.view.NumberPickerView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class HeightOrWeightFragment extends Fragment implements View.OnClickListener {

	private Button okButton, cancelButton;
	private ProgressBar progressBar;
	private NumberPickerView pickerOne, pickerTwo, pickerThree;
	private View contentView;
	/**
	 * Fallback ranges used only when the fragment has no arguments; both show methods always
	 * supply start and end.
	 */
	private int heightStart = 100, heightEnd = 250;
	private int weightStart = 30, weightEnd = 200;
	/**
	 * Current selection pieces; resultValue is firstValue in whole-number mode and integerPart +
	 * "." + fractionPart in decimal mode.
	 */
	String firstValue, integerPart,fractionPart, resultValue;
	private ArrayList<String> heightItems = new ArrayList<String>();// 身高
	private ArrayList<String> integerItems = new ArrayList<String>();// 体重
	private ArrayList<String> fractionItems = new ArrayList<String>();

	private String initialValue="";
	/**
	 * Static and shared across instances, so a show method must set it before onCreateView runs;
	 * it is also sent to the listener as the state argument.
	 */
	private static int decimalMode = 0;// 0身高1体重

	/**
	 * Both ends of the range are inclusive. The initial value goes under a different key than in
	 * showHeight, and no "ru" entry is stored, so the default layout is used.
	 */
	public static void showDecimal(final Activity activity, int s, int end,String initvalue) {
		decimalMode = 1;
		activity.getWindow().getDecorView().setId(R.id.decor_view);
		Bundle b = new Bundle();
		Log.d("liu","stratnumber"+s);
		b.putInt("stratnumber", s);
		b.putString("initvaluedd", initvalue);
		b.putInt("endnumber", end);
		activity.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.add_from_the_bottom_up,
						R.animator.add_from_top_to_bottom,
						R.animator.add_from_the_bottom_up,
						R.animator.add_from_top_to_bottom)
				.add(R.id.decor_view, Fragment.instantiate(activity, HeightOrWeightFragment.class.getName(), b))
				.addToBackStack("HeightOrWeightFragment").commit();
	}
	public static void showHeight(final Activity activity, int s, int end,String initvalue) {
		decimalMode = 0;
		activity.getWindow().getDecorView().setId(R.id.decor_view);
		Bundle b = new Bundle();
		// "ru" = 0 makes onCreateView inflate the alternate layout.
		b.putInt("ru", 0);
		Log.d("liu","stratnumber"+s);
		b.putInt("stratnumber", s);
		b.putString("initValueheight", initvalue);
		b.putInt("endnumber", end);
		activity.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.add_from_the_bottom_up,
						R.animator.add_from_top_to_bottom,
						R.animator.add_from_the_bottom_up,
						R.animator.add_from_top_to_bottom)
				.add(R.id.decor_view, Fragment.instantiate(activity, HeightOrWeightFragment.class.getName(), b))
				.addToBackStack("HeightOrWeightFragment").commit();
	}
	/**
	 * Read from "ru"; -1 when absent selects fragment_date.
	 */
	private int heightMode=-1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments()!=null) {
			heightMode=getArguments().getInt("ru", -1);
		}
		View v ;
		if (heightMode==0) {
			v= inflater.inflate(R.layout.fragment_date2, container, false);
			// Reset right after use, though it is read again from the arguments on every
			// onCreateView call.
			heightMode=-1;
		}else{
			v= inflater.inflate(R.layout.fragment_date, container, false);
		}
		v.findViewById(R.id.root_view).setOnClickListener(this);
		cancelButton = (Button) v.findViewById(R.id.canel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) v.findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		pickerOne = (NumberPickerView) v.findViewById(R.id.NumberPickerView1);
		pickerTwo = (NumberPickerView) v.findViewById(R.id.NumberPickerView2);
		pickerThree = (NumberPickerView) v.findViewById(R.id.NumberPickerView3);
		if (decimalMode==1) {
			pickerOne.setVisibility(View.GONE);
			if (getArguments()!=null) {
				weightStart=getArguments().getInt("stratnumber");
				weightEnd = getArguments().getInt("endnumber");
				// Concatenating with "" turns a missing value into the text "null", which has no
				// dot and so falls to the plain setData branch.
				initialValue="" + getArguments().getString("initvaluedd");
				Log.d("liu", "initValue"+initialValue);
				Log.d("liu", "tizhongEnd"+weightEnd);
			}
			// The integer wheel runs from weightStart to weightEnd inclusive, unpadded; 30 to 200
			// gives 171 items and a default at index 85, "115".
			for (int i = weightStart; i < weightEnd+1; i++) {
				integerItems.add(formatInt(i));
			}
			integerPart = integerItems.get(integerItems.size() / 2);
			// A range of exactly 0 to 25 gets fractions in steps of five, "0" to "60" (13 items,
			// default "30"); any other range gets "0" to "9" (default "5").
			if(weightStart==0&&weightEnd==25){
				for (int i = 0; i < 61; i=i+5) {
					fractionItems.add(1*i+"");
				}
			}else{
				for (int i = 0; i < 10; i++) {
					fractionItems.add(1*i +"");
				}	
			}
			fractionPart=fractionItems.get(fractionItems.size()/2);
			if (initialValue!=null) {
				String str[];
				if (initialValue.indexOf(".")!=-1) {
					// Splits at the first dot, e.g. "72.5" into "72" and "5"; the parts must equal
					// list entries exactly, so "72.50" would not match "50" in a 0 to 9 list.
					str=new String[]{initialValue.substring(0,initialValue.indexOf(".")),initialValue.substring(initialValue.indexOf(".")+1,initialValue.length())};
					if (str.length==2) {
						pickerTwo.setDataAtIndex(integerItems, integerItems.indexOf(str[0]));
						pickerThree.setDataAtIndex(fractionItems, fractionItems.indexOf(str[1]));
						integerPart=str[0];
						fractionPart=str[1];
					}else{
						if (initialValue.split("/"+getString(R.string.wanka_256)).length==2) {
							pickerTwo.setDataAtIndex(integerItems, integerItems.indexOf(initialValue.split(getString(R.string.wanka_256))[0]));
							pickerThree.setDataAtIndex(fractionItems, fractionItems.indexOf(initialValue.split(getString(R.string.wanka_256))[1]));
							integerPart=initialValue.split(getString(R.string.wanka_256))[0];
							fractionPart=initialValue.split(getString(R.string.wanka_256))[1];
						}else{
							pickerTwo.setData(integerItems);
							pickerThree.setData(fractionItems);
						}
					}
				}else{
					pickerTwo.setData(integerItems);
					pickerThree.setData(fractionItems);
				}
				
			}else{
				pickerTwo.setData(integerItems);
				pickerThree.setData(fractionItems);
			}
			
			// Set after the initial value is applied, so an untouched sheet returns the initial
			// value or the middle defaults.
			resultValue = integerPart + "." + fractionPart;
		
		} else {
			pickerThree.setVisibility(View.GONE);
			pickerTwo.setVisibility(View.GONE);
			if (getArguments()!=null) {
				heightStart=getArguments().getInt("stratnumber");
				heightEnd = getArguments().getInt("endnumber");
				initialValue=getArguments().getString("initValueheight");
				Log.d("liu", "initValue"+initialValue);
			}
			// Items are two-digit padded and include both ends; 100 to 250 gives 151 items and a
			// default of "175".
			for (int i = heightStart; i < heightEnd+1; i++) {
				heightItems.add(formatTwoDigits(i));
			}
			firstValue = heightItems.get(heightItems.size() / 2);
			resultValue=firstValue;
			// A value that parses as an integer positions the wheel and becomes the result; a null
			// or non-numeric value throws, and the wheel shows the list with the middle default.
			try{
				Integer.parseInt(initialValue);
				pickerOne.setDataAtIndex(heightItems, heightItems.indexOf(initialValue));
				resultValue=initialValue;
			}catch(Exception e){
				pickerOne.setData(heightItems);
			}
		}
		progressBar = (ProgressBar) v.findViewById(R.id.progress);
		contentView=v.findViewById(R.id.date_linearlayout);
		// The sheet takes half the screen height and slides in 200 px over 500 ms.
		contentView.getLayoutParams().height=getResources().getDisplayMetrics().heightPixels/2;
		ObjectAnimator.ofFloat(contentView, "translationY", 200.0f,0.0f).setDuration(500).start();
		setupPickerListeners();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Slides the sheet down by its own height over 500 ms.
		ObjectAnimator.ofFloat(contentView, "translationY", 0.0f,contentView.getHeight()).setDuration(500).start();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("Fragment:" + requestCode + ";" + resultCode + ";"
				+ data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			default:
				break;
			}
		}
	}

	public interface OnValueSelectedListener {
		public void onValueSelected(String value, int state);
	}

	/**
	 * Reports only when the host activity implements OnValueSelectedListener and the value is
	 * non-null; state is 0 for the whole-number mode and 1 for decimal.
	 */
	private void notifyResult(String value) {
		if (getActivity() instanceof OnValueSelectedListener && value != null) {
			((OnValueSelectedListener) getActivity()).onValueSelected(value,
					decimalMode);
			dismiss();
		}
	}

	/**
	 * Pops back through the entry named "HeightOrWeightFragment", the name both show methods use.
	 */
	private void dismiss() {
		getFragmentManager().popBackStack("HeightOrWeightFragment",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the root view closes without reporting, the same as cancel.
		case R.id.root_view:
			dismiss();
			break;
		case R.id.canel:
			dismiss();
			break;
		case R.id.ok:
			notifyResult(resultValue);
			dismiss();
			break;

		default:
			break;
		}
	}

	private void setupPickerListeners() {

		pickerOne.setOnSelectListener(new NumberPickerView.SelectListener() {

			@Override
			public void onSelect(String value) {
				firstValue = value;
				resultValue=firstValue;
			}
		});
		pickerTwo.setOnSelectListener(new NumberPickerView.SelectListener() {

			@Override
			public void onSelect(String value) {
				// Recombines with the current fraction, so changing only the integer from "72.5"
				// to 73 gives "73.5".
				integerPart = value;
				resultValue = integerPart + "." + fractionPart;
			}
		});
		pickerThree.setOnSelectListener(new NumberPickerView.SelectListener() {

			@Override
			public void onSelect(String scrollPosition) {
				fractionPart = scrollPosition;
				resultValue = integerPart + "." + fractionPart;
			}
		});
	}

	String formatTwoDigits(int num) {
		return num < 10 ? "0" + num : "" + num;
	}
	/**
	 * No padding, unlike formatTwoDigits, so the decimal wheel shows "5" rather than "05" and an
	 * initial "5.0" can match it.
	 */
	String formatInt(int num){
		return num+"";
	}
}
