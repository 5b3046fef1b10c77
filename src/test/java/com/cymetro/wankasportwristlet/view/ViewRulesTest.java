/*
 * Exercises three view rules against the app context. KeyboardListenRelativeLayout reports
 * keyboard show and hide from successive layout heights, and PhoneSecretTextView masks
 * phone-number text until disableSecret. A ThresholdLookup over ScaleView.bmiRanges maps BMI
 * values to report strings.
 */
package com.cymetro.wankasportwristlet.view;

import static org.junit.Assert.assertEquals;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.util.ThresholdLookup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules inside the custom views: keyboard show/hide, masked phone numbers, the BMI bands. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    @Test
    public void keyboardStateFollowsTheRootHeight() {
        // Laid out directly with no parent, so the five layout calls below are the only size
        // changes it sees.
        KeyboardListenRelativeLayout root = new KeyboardListenRelativeLayout(App.getInstance());
        final List<Integer> states = new ArrayList<Integer>();
        root.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.OnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                states.add(state);
            }
        });
        root.layout(0, 0, 480, 800);   // first layout: nothing to tell
        root.layout(0, 0, 480, 780);   // a bar comes and goes: not the keyboard
        root.layout(0, 0, 480, 450);   // keyboard up
        root.layout(0, 0, 480, 440);   // its suggestion strip
        root.layout(0, 0, 480, 800);   // keyboard down
        // Of the four height changes only the 350-pixel drop and the return to 800 reach the
        // listener; the 20- and 10-pixel changes do not.
        assertEquals(2, states.size());
        assertEquals(KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW, (int) states.get(0));
        assertEquals(KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE, (int) states.get(1));
    }

    @Test
    public void nicknamesThatArePhoneNumbersAreMasked() {
        PhoneSecretTextView nick = new PhoneSecretTextView(App.getInstance());
        nick.setText("13812345678");
        // The first three and last four characters stay and the rest become stars: 3 + 4 + 4 for
        // 11 digits.
        assertEquals("138****5678", nick.getText().toString());
        nick.setText("+8613812345678");
        // The same rule on 14 characters keeps "+86" and "5678" and stars the seven between.
        assertEquals("+86*******5678", nick.getText().toString());
        nick.setText("Runner 2024");
        assertEquals("Runner 2024", nick.getText().toString());
        nick.disableSecret();
        nick.setText("13812345678");
        // After disableSecret a phone number stays unmasked.
        assertEquals("13812345678", nick.getText().toString());
    }

    @Test
    public void bmiBandsNameTheReportLevels() {
        // as HealthAdviceDialog reads the scale's bands
        ThresholdLookup<Double, Integer> bands = new ThresholdLookup<Double, Integer>(ScaleView.bmiRanges,
                new Integer[]{R.string.weight_low, R.string.weight_low, R.string.weight_normal_2,
                        R.string.weight_height_1, R.string.weight_height_2, R.string.weight_height_3});
        // Two bands both name weight_low, so 15.9 and 18.4 agree whichever of them they fall in.
        assertEquals(R.string.weight_low, (int) bands.lookup(15.9));
        assertEquals(R.string.weight_low, (int) bands.lookup(18.4));
        // A boundary value such as 18.5, 25.0 or 35.0 belongs to the band it opens, while 18.4,
        // 24.9 and 34.9 stay in the band below.
        assertEquals(R.string.weight_normal_2, (int) bands.lookup(18.5));
        assertEquals(R.string.weight_normal_2, (int) bands.lookup(24.9));
        assertEquals(R.string.weight_height_1, (int) bands.lookup(25.0));
        assertEquals(R.string.weight_height_2, (int) bands.lookup(34.9));
        assertEquals(R.string.weight_height_3, (int) bands.lookup(35.0));
    }
}
