/*
 * Shows health advice for one BodyFatRecord in a dialog. Weight, BMI and wet values are each
 * classified against threshold ranges, giving a coloured label for each. The healthy icon and
 * closing text are chosen only when all three fall in the normal colour. show() reuses the
 * instance already added under the tag "HealthSuggestDialogFragment", or adds a new one. The
 * record travels in the fragment arguments and in saved instance state.
 */
package com.cymetro.wankasportwristlet.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.analysis.bluetooth.RangeClassifier;
import com.cymetro.wankasportwristlet.model.BodyFatRecord;
import com.cymetro.wankasportwristlet.util.DbUtils;
import com.cymetro.wankasportwristlet.util.HtmlFormatter;
import com.cymetro.wankasportwristlet.util.ThresholdLookup;
import com.cymetro.wankasportwristlet.view.ScaleView;

/**
 * Use show() static method to show this dialog.
 */
public class HealthAdviceDialog extends DialogFragment implements View.OnClickListener{
    private BodyFatRecord bodyFat;

    /**
     * Use this static method to show this dialog.
     */
    public static void show(FragmentManager fm, BodyFatRecord bodyFat) {
        // If a dialog with this tag is already added, its content is replaced in place instead of
        // stacking a second dialog.
        HealthAdviceDialog f = (HealthAdviceDialog) fm.findFragmentByTag("HealthSuggestDialogFragment");
        if (f != null && f.isAdded()) {
            f.updateContent(bodyFat);
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(newInstance(bodyFat), "HealthSuggestDialogFragment");
            // commitAllowingStateLoss lets show() be called after the activity has saved its
            // state, at the cost of losing the transaction if the activity is then restored.
            ft.commitAllowingStateLoss();
        }
    }

    public static HealthAdviceDialog newInstance(BodyFatRecord bodyFat) {
        HealthAdviceDialog frag = new HealthAdviceDialog();
        Bundle args = new Bundle();
        args.putSerializable("BodyFat", bodyFat);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.bodyFat = (BodyFatRecord) getArguments().getSerializable("BodyFat");
        }
        // on restore.
        if (savedInstanceState != null) {
            // On restore, the saved record takes priority over the arguments. This matters because
            // updateContent may have replaced the record after creation, and the arguments still
            // hold the original one.
            this.bodyFat = (BodyFatRecord) savedInstanceState.getSerializable("BodyFat");
        }
    }

    private ImageView iconView;
    private TextView contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local contentView is the inflated root and shadows the field; this.contentView is
        // the TextView found inside it.
        View contentView = inflater.inflate(R.layout.dialog_adviceonhealth, container, false);
        this.iconView = (ImageView) contentView.findViewById(R.id.iv_type_icon);
        this.contentView = (TextView) contentView.findViewById(R.id.tv_content);
        contentView.findViewById(R.id.iv_exit).setOnClickListener(this);
        updateContent(bodyFat);
        return contentView;
    }

    private void updateContent(BodyFatRecord bodyFat) {
        this.bodyFat = bodyFat;

        Double[] weightRange = DbUtils.toDoubleArray(RangeClassifier.getRange0());
        Double[] bmiRange = ScaleView.bmiRanges;
        Double[] wetRange = DbUtils.toDoubleArray(RangeClassifier.getRange4());
        // Masking with 0x00FFFFFF drops the alpha byte so the colour formats as six hex digits;
        // for example 0xFF33AA55 becomes "#33AA55" for the HTML text.
        int healthLevelRGB = getResources().getColor(R.color.weight_low) & 0x00FFFFFF;
        String healthLevelColor = String.format("#%1$06X", healthLevelRGB);
        int normalLevelRGB = getResources().getColor(R.color.weight_normal) & 0x00FFFFFF;
        String normalLevelColor = String.format("#%1$06X", normalLevelRGB);
        int overLevelRGB = getResources().getColor(R.color.weight_height) & 0x00FFFFFF;
        String overLevelColor = String.format("#%1$06X", overLevelRGB);
        String[] typeColor = {healthLevelColor, normalLevelColor, overLevelColor};
        Integer[] typeNames = {R.string.low, R.string.normal, R.string.height};

        // BMI uses six labels and colours, while weight and wet share the three-entry typeNames
        // and typeColor; only the third BMI entry uses the normal colour.
        Integer[] bmiNames = {R.string.weight_low,
        R.string.weight_low,
        R.string.weight_normal_2,
        R.string.weight_height_1,
        R.string.weight_height_2,
        R.string.weight_height_3};
        String[] bmiColors = {healthLevelColor, healthLevelColor, normalLevelColor,
                overLevelColor, overLevelColor, overLevelColor};

        ThresholdLookup<Double, Integer> weightNameLookup = new ThresholdLookup<>(weightRange, typeNames); 
        ThresholdLookup<Double, Integer> bmiLookup = new ThresholdLookup<>(bmiRange, bmiNames);
        ThresholdLookup<Double, Integer> wetNameLookup = new ThresholdLookup<>(wetRange, typeNames);

        ThresholdLookup<Double, String> weightLookup = new ThresholdLookup<>(weightRange, typeColor);
        ThresholdLookup<Double, String> bmiColorLookup = new ThresholdLookup<>(bmiRange, bmiColors);
        ThresholdLookup<Double, String> wetLookup = new ThresholdLookup<>(wetRange, typeColor);

        String weightLevelColor = weightLookup.lookup(bodyFat.getWeight());
        String bmiLevelColor = bmiColorLookup.lookup(bodyFat.getBmi());
        String wetLevelColor = wetLookup.lookup(bodyFat.getWet());
        // "Perfect" is decided by comparing colour strings, so each value counts as normal only
        // when its lookup returns normalLevelColor.
        boolean perfect = weightLevelColor.equals(normalLevelColor)
                && bmiLevelColor.equals(normalLevelColor)
                && wetLevelColor.equals(normalLevelColor);
        iconView.setImageResource(perfect ? R.drawable.report_health : R.drawable.report_unhealth);
        // The format arguments come in colour/label pairs for weight, BMI and wet, followed by the
        // closing verdict string, and must match the placeholders in health_suggest_all.
        contentView.setText(HtmlFormatter.formatHtml(R.string.health_suggest_all,
                // 체중분포구간
                weightLevelColor,
                getString(weightNameLookup.lookup(bodyFat.getWeight())),
                // bmi
                bmiLevelColor,
                getString(bmiLookup.lookup(bodyFat.getBmi())),
                // Wet
                wetLevelColor,
                getString(wetNameLookup.lookup(bodyFat.getWet())),
                // 종합평가
                getString(perfect ? R.string.health_suggest_end_good : R.string.health_suggest_end_bad)
                ));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog's look comes from the DialogThemeBright style; the layout is supplied by
        // onCreateView.
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogThemeBright);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current record, including one set later by show(), so onCreate restores the
        // latest record rather than the one in the arguments.
        outState.putSerializable("BodyFat", bodyFat);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_exit: {
            // dismissAllowingStateLoss avoids an exception if the close button is handled after
            // state has been saved.
            this.dismissAllowingStateLoss();
            break;
        }
        }
    }
}
