package com.cymetro.wankasportwristlet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetSexActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetHeightActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetWeightActivity;
import com.cymetro.wankasportwristlet.activity.firstlogin.SetYoungActivity;
import com.cymetro.wankasportwristlet.util.AppSettings;
import com.cymetro.wankasportwristlet.util.SportUtils;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cymetro.wankasportwristlet.PhoneRunner;
import org.robolectric.RuntimeEnvironment;

/** The account jobs from the app's start, against the backend replacement on this machine. */
@RunWith(PhoneRunner.class)
public class AccountJobsTest {

    private final Phone phone = new Phone();
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void aPhoneWithTheBackend() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Phone.newProcess();
        backend = Phone.backend();
        Phone.playPhone();
        Phone.grantRuntimePermissions();
        AppSettings.getInstance().setLauchShow(false);
        AppSettings.getInstance().setVersionCode(app, SportUtils.getVersionCode(app));
    }

    /** The screen of this class once the app's threads have started it; screens started before it are shown too. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Class<T> screen) throws Exception {
        Activity found = null;
        while (found == null || !screen.isInstance(found)) {
            Phone.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            found = phone.startScreen(shadowOf(app).getNextStartedActivity());
        }
        return (T) found;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private MainActivity main() throws Exception {
        phone.launch();
        return (MainActivity) phone.runUntilIdle(20);
    }

    @Test
    public void registerByEmailThenLogInAndFillTheFirstLoginWizard() throws Exception {
        MainActivity main = main();
        main.onClick(main.findViewById(R.id.ll1));
        LoginAcitivty login = next(LoginAcitivty.class);
        login.findViewById(R.id.user_register_tv).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        register.findViewById(R.id.user_check_phone_or_email_layout).performClick();
        type(register, R.id.user_name_edt_email, "Runner@Example.com");
        ((CheckBox) register.findViewById(R.id.agree_agerrment_chb)).setChecked(true);
        register.findViewById(R.id.user_register_layout).performClick();
        RegisterSetPassworkActivity password = next(RegisterSetPassworkActivity.class);
        type(password, R.id.password1_edt, "secret1");
        type(password, R.id.password2_edt, "secret1");
        password.findViewById(R.id.finish_layout).performClick();
        Phone.waitUntil(password::isFinishing);
        phone.handBackFinished();
        phone.handBackFinished();
        assertTrue(register.isFinishing());

        type(login, R.id.user_name_edt, "runner@example.com");
        type(login, R.id.user_pass_word_edt, "secret1");
        login.findViewById(R.id.user_login_layout).performClick();
        // a new account: the wizard, and the points for registering
        SetSexActivity sex = next(SetSexActivity.class);
        sex.findViewById(R.id.boy_imageVIew).performClick();
        sex.findViewById(R.id.next_btn).performClick();
        next(SetWeightActivity.class).findViewById(R.id.next_btn).performClick();
        next(SetHeightActivity.class).findViewById(R.id.next_btn).performClick();
        SetYoungActivity age = next(SetYoungActivity.class);
        age.findViewById(R.id.linear_layout2).performClick();
        age.findViewById(R.id.next_btn).performClick();
        main = next(MainActivity.class);

        JSONObject profile = backend.accounts.users.get(App.getLoginUserId());
        assertEquals("runner@example.com", profile.getString("email"));
        assertEquals(String.valueOf((int) App.getInstance().getUserInfo().getWeight()), profile.getString("weight"));
        assertEquals("runner", ((TextView) main.findViewById(R.id.user_name_tv)).getText().toString());
        assertEquals(" 50", ((TextView) main.findViewById(R.id.user_integral_tv)).getText().toString());
    }
}
