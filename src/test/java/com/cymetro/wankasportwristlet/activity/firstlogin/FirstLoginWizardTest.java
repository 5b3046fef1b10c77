/*
 * Walks the first-login wizard screen by screen. Each activity is built from the intent that the
 * previous one recorded when its next button was clicked. Pickers are moved with raw touch events.
 * The extras are checked at the age step. A broadcast then stands in for the server's reply so the
 * age step saves the profile, and the test reads that profile back from the database. State is
 * reset after the test.
 */
package com.cymetro.wankasportwristlet.activity.firstlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.MainActivity;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.UserInfoDao;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-login wizard: sex, weight, height and age group, then the saved profile. */
@RunWith(RobolectricTestRunner.class)
public class FirstLoginWizardTest {

    @After
    public void forgetState() {
        // the settings and the database helper outlive App between tests
        Phone.newProcess();
    }

    /** Drags the picker by whole steps: along x for the horizontal ruler, along y otherwise. */
    private static void drag(View picker, boolean horizontal, int steps) {
        // Each call sends a DOWN and then one MOVE per step, all with the same time and no UP
        // event. The horizontal ruler is dragged left by 20 px a step and the vertical picker down
        // by 20 px a step.
        long t = SystemClock.uptimeMillis();
        float x = 200, y = 200;
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < steps; i++) {
            if (horizontal) {
                x -= 20;
            } else {
                y += 20;
            }
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
    }

    private static Intent next(Activity screen) {
        // The click only records the next intent, and the caller builds the next screen from it.
        screen.findViewById(R.id.next_btn).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void wizardCarriesSexWeightHeightToTheAgeStepAndSavesTheProfile() {
        SetSexActivity sex = Robolectric.buildActivity(SetSexActivity.class).setup().get();
        // The boy image selects sex 0, which is what the age-step intent is expected to carry.
        sex.findViewById(R.id.boy_imageVIew).performClick();
        Intent toWeight = next(sex);
        assertEquals(SetWeightActivity.class.getName(), toWeight.getComponent().getClassName());

        SetWeightActivity weight = Robolectric.buildActivity(SetWeightActivity.class, toWeight).setup().get();
        // Three 20 px steps left on the weight ruler, which leads to the 53 checked below.
        drag(weight.findViewById(R.id.pickerView), true, 3);
        Intent toHeight = next(weight);

        SetHeightActivity height = Robolectric.buildActivity(SetHeightActivity.class, toHeight).setup().get();
        drag(height.findViewById(R.id.pickerView), false, 2);
        Intent toAge = next(height);
        assertEquals(SetYoungActivity.class.getName(), toAge.getComponent().getClassName());
        assertEquals(0, toAge.getIntExtra("sex", -1));
        assertEquals(53, toAge.getIntExtra("weight", -1));
        assertEquals(172, toAge.getIntExtra("height", -1));

        SetYoungActivity age = Robolectric.buildActivity(SetYoungActivity.class, toAge).setup().get();
        // This age-group choice gives a birth date of January 1st, 40 years before the current
        // year, as the assertion below computes.
        age.findViewById(R.id.linear_layout2).performClick();
        age.findViewById(R.id.next_btn).performClick();
        // the server's reply to the profile request
        App.getInstance().sendBroadcast(new Intent("ACTION_INTENT_MODIFY_PERSONAL_DATA").putExtra("result", "1"));
        // Delivers the broadcast so the age step's receiver can save the profile before it is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();

        UserInfo saved = UserInfoDao.findById(App.getLoginUserId());
        assertEquals(53, (int) saved.getWeight());
        assertEquals(172, saved.getHeight());
        assertEquals(0, saved.getGender());
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 40) + "-01-01", saved.getBirthDate());
        assertEquals(3, shadowOf(age).getResultCode());
        assertTrue(age.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(age).getNextStartedActivity().getComponent().getClassName());
    }
}
