/*
 * Shows up to three scrolling string pickers as a bottom sheet over the activity's decor view and
 * reports the chosen strings to a ConfirmListener. The static show methods pack defaults and item
 * lists into the fragment arguments. They add the fragment on the back stack under TAG and then
 * attach the listener. onCreateView reads the arguments back, hides any picker whose list is null,
 * and wires select callbacks that keep selectedA to selectedC current. OK asks the listener to
 * validate those values and pops the fragment only if it returns true; cancel and root_view pop it
 * at once.
 */
package com.cymetro.wankasportwristlet.activity.circle.userinfo;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.view.NumberPickerView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class PickerFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = PickerFragment.class.getSimpleName();

    private NumberPickerView pickerA, pickerB, pickerC;
    /**
     * Hold the defaults from the arguments until a picker reports a new selection; a picker the
     * user never scrolls reports its default, which may be null.
     */
    private String selectedA, selectedB, selectedC;
    private ArrayList<String> itemsA, itemsB, itemsC;

    private View dateLayout;
    private ConfirmListener listener;
    /**
     * -1 means the standard layout; onCreateView reads it from the "ru" argument, which only
     * showCompact supplies (as 0).
     */
    private int layoutMode = -1;

    /**
     * Returns true when the three values are acceptable and the picker may close; false keeps it
     * open. Hidden pickers pass their default, null when none was given.
     */
    public static interface ConfirmListener {
        public boolean validate(String selectedA, String selectedB, String selectedC);
    }


    public static PickerFragment show(FragmentActivity activity,
                                      String defaultA, String defaultB, String defaultC,
                                      ArrayList<String> listA, ArrayList<String> listB, ArrayList<String> listC,
                                      ConfirmListener listener) {
        // Gives the window's decor view a known id so the transaction below can add the fragment
        // straight into it, covering the whole window rather than a layout container.
        activity.getWindow().getDecorView().setId(R.id.decor_view);

        Bundle arg = new Bundle();
        arg.putString("defaultA", defaultA);
        arg.putString("defaultB", defaultB);
        arg.putString("defaultC", defaultC);
        arg.putStringArrayList("listA", listA);
        arg.putStringArrayList("listB", listB);
        arg.putStringArrayList("listC", listC);
        // Defaults and lists travel in the argument bundle so onCreateView can read them when the
        // view is built.
        PickerFragment fragment = (PickerFragment) Fragment.instantiate(activity, PickerFragment.class.getName(), arg);
        // The commit is scheduled rather than run at once, so setting the listener afterwards
        // still lands before onCreateView and before any click; the back-stack entry named TAG is
        // what dismiss pops.
        activity.getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(
                R.anim.add_from_the_bottom_up, R.anim.add_from_top_to_bottom,
                R.anim.add_from_the_bottom_up, R.anim.add_from_top_to_bottom)
            .add(R.id.decor_view, fragment)
            .addToBackStack(TAG)
            .commit();
        // The listener lives only on this instance, not in the arguments.
        fragment.setListener(listener);
        return fragment;
    }


    /**
     * 紧凑型
     */
    public static PickerFragment showCompact(FragmentActivity activity,
                                      String defaultA, String defaultB, String defaultC,
                                      ArrayList<String> listA, ArrayList<String> listB, ArrayList<String> listC,
                                      ConfirmListener listener) {
        activity.getWindow().getDecorView().setId(R.id.decor_view);

        Bundle arg = new Bundle();
        // The "ru" key set to 0 is the only difference from show and makes onCreateView inflate
        // fragment_date2 instead of fragment_date.
        arg.putInt("ru", 0);

        arg.putString("defaultA", defaultA);
        arg.putString("defaultB", defaultB);
        arg.putString("defaultC", defaultC);
        arg.putStringArrayList("listA", listA);
        arg.putStringArrayList("listB", listB);
        arg.putStringArrayList("listC", listC);
        PickerFragment fragment = (PickerFragment) Fragment.instantiate(activity, PickerFragment.class.getName(), arg);
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.add_from_the_bottom_up, R.anim.add_from_top_to_bottom,
                        R.anim.add_from_the_bottom_up, R.anim.add_from_top_to_bottom)
                .add(R.id.decor_view, fragment)
                .addToBackStack(TAG)
                .commit();
        fragment.setListener(listener);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getArguments() != null) {
            // A missing "ru" key yields -1, the standard layout.
            layoutMode = getArguments().getInt("ru", -1);
            selectedA = getArguments().getString("defaultA");
            selectedB = getArguments().getString("defaultB");
            selectedC = getArguments().getString("defaultC");
            itemsA = getArguments().getStringArrayList("listA");
            itemsB = getArguments().getStringArrayList("listB");
            itemsC = getArguments().getStringArrayList("listC");
        }

        View root;
        if (layoutMode == 0) {
            root = inflater.inflate(R.layout.fragment_date2, container, false);
            layoutMode = -1;
        } else {
            root = inflater.inflate(R.layout.fragment_date, container, false);
        }

        // Clicks on root_view close the picker just like cancel, without consulting the listener.
        root.findViewById(R.id.root_view).setOnClickListener(this);

        root.findViewById(R.id.canel).setOnClickListener(this);
        root.findViewById(R.id.ok).setOnClickListener(this);

        pickerA = (NumberPickerView) root.findViewById(R.id.NumberPickerView1);
        pickerB = (NumberPickerView) root.findViewById(R.id.NumberPickerView2);
        pickerC = (NumberPickerView) root.findViewById(R.id.NumberPickerView3);
        // A null list hides its picker, so one or two columns can be shown; the matching selected
        // value then stays whatever default was passed.
        if (itemsA != null) {
            pickerA.setDataAtValue(itemsA, selectedA);
        } else {
            pickerA.setVisibility(View.GONE);
        }
        if (itemsB != null) {
            pickerB.setDataAtValue(itemsB, selectedB);
        } else {
            pickerB.setVisibility(View.GONE);
        }
        if (itemsC != null) {
            pickerC.setDataAtValue(itemsC, selectedC);
        } else {
            pickerC.setVisibility(View.GONE);
        }

        dateLayout = root.findViewById(R.id.date_linearlayout);
        // The sheet is sized to half the screen height in pixels, e.g. 960 on a display 1920
        // pixels high.
        dateLayout.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels / 2;

        // Installed after the data is set; from then on each scroll overwrites the matching
        // selected field.
        setupSelectListeners();
        // Slides the sheet up from 200 pixels below its resting place over 500 ms.
        ObjectAnimator.ofFloat(dateLayout,"translationY",200, 0).setDuration(500).start();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Slides the sheet down by its own height over 500 ms as the view goes away.
        ObjectAnimator.ofFloat(dateLayout,"translationY", 0, dateLayout.getHeight()).setDuration(500).start();
    }

    private void confirm() {
        // With no listener, OK does nothing; a false from validate also leaves the picker open so
        // the user can change the choice.
        if (listener != null && listener.validate(selectedA, selectedB, selectedC)) {
            dismiss();
        }
    }

    /**
     * Pops this fragment's back-stack entry by TAG instead of removing the fragment directly, so
     * the pop animations given to the transaction play.
     */
    private void dismiss() {
        // 1: pop back stack inclusive
        getFragmentManager().popBackStack(TAG, 1);
    }


    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root_view:
                dismiss();
                break;
            case R.id.canel:
                dismiss();
                break;
            case R.id.ok:
                confirm();
                break;
        }
    }

    /**
     * Each picker writes its new text into its own field; confirm reads the three fields as they
     * stand when OK is pressed.
     */
    private void setupSelectListeners() {
        pickerA.setOnSelectListener(new NumberPickerView.SelectListener() {

            @Override
            public void onSelect(String selectText) {
                selectedA = selectText;
            }
        });

        pickerB.setOnSelectListener(new NumberPickerView.SelectListener() {

            @Override
            public void onSelect(String selectText) {
                selectedB = selectText;
            }
        });

        pickerC.setOnSelectListener(new NumberPickerView.SelectListener() {

            @Override
            public void onSelect(String selectText) {
                selectedC = selectText;
            }
        });
    }

}
