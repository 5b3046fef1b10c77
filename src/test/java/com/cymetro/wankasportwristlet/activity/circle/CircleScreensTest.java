/*
 * Opens the circle screens under Robolectric on what setUp stores: a login as "2001" and one
 * circle, g1, that the user belongs to. The tests check the hub's list and its offline title, and
 * a chat that marks messages read and keeps an unsent reply. They also check the two time pickers,
 * and an end-time sheet that is rebuilt after the process is replaced. Phone.newProcess is called
 * both before and after each test.
 */
package com.cymetro.wankasportwristlet.activity.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.Phone;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.XMPP.Social;
import com.cymetro.wankasportwristlet.model.ChatMessage;
import com.cymetro.wankasportwristlet.model.GroupInfo;
import com.cymetro.wankasportwristlet.model.UserInfo;
import com.cymetro.wankasportwristlet.sql.dao.ChatMessageDao;
import com.cymetro.wankasportwristlet.sql.dao.CircleHelper;
import com.cymetro.wankasportwristlet.sql.dao.UserRelationStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The circle screens opened on what is stored: the hub, a circle's chat, the activity time pickers. */
@RunWith(RobolectricTestRunner.class)
public class CircleScreensTest {
    /**
     * Saved in setUp and handed to the chat screen in its intent, so both the screen and the store
     * refer to the same g1 circle.
     */
    private GroupInfo circle;

    @Before
    public void setUp() throws Exception {
        Phone.newProcess();
        UserInfo me = Social.login("2001");
        circle = new GroupInfo(Social.group("g1", "u9", 3));
        CircleHelper.saveGroup(circle);
        UserRelationStore.insertFullRelation(me, "g1", 4); // I am a member
        // the system binds the app's XMPP service for the screens that ask for it
    }

    @After
    public void tearDown() throws Exception {
        Phone.newProcess();
    }

    @Test
    public void hubListsMyStoredCirclesAndOpensTheirChat() {
        ActivityController<CircleofFriendsActivity> controller = Robolectric.buildActivity(CircleofFriendsActivity.class).setup();
        controller.pause().stop().restart().start().resume(); // back on the screen: reloads what is stored
        shadowOf(Looper.getMainLooper()).idle();
        CircleofFriendsActivity hub = controller.get();
        // The tab is found by its "circle" tag, and its adapter field is read directly.
        MyCircleFragment tab = (MyCircleFragment) hub.getSupportFragmentManager().findFragmentByTag("circle");
        assertEquals(1, tab.adapter.getCount());
        assertEquals("Runners g1", ((GroupInfo) tab.adapter.getItem(0)).getGroupName());
        // not connected to the server: the title says so
        assertEquals(hub.getString(R.string.wanka_212), ((TextView) hub.findViewById(com.cymetro.common.R.id.titleView)).getText().toString());

        // The title bar's right button must start CreateCircleForTypeActivity.
        hub.findViewById(com.cymetro.common.R.id.base_right_imagebtn).performClick();
        assertEquals(CreateCircleForTypeActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chatShowsStoredMessagesAndKeepsAnUnsentOneForResending() {
        // Two rows are stored for g1: a text from u2 and a timed activity from u9; the list shows
        // one, and the activity's text shows in the notice strip.
        ChatMessageDao.save(new ChatMessage("u2,Bob", "2001", "hello", "2024-05-01 10:00:00.000", 1, 2, 0, "g1", "c1"));
        ChatMessage recommend = new ChatMessage("u9", null, "2024-06-01 08:00 Park run", "2024-06-01 08:00", 2, 0, 0, "g1", "a5");
        ChatMessageDao.save(recommend);
        Intent open = new Intent(App.getInstance(), ConversationActivity.class)
                .putExtra("title", App.getInstance().getString(R.string.TITLE_CIRCLE)).putExtra("circle", circle);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = chat.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, ChatMessageDao.countUnreadByGroup("g1")); // opening the chat read it
        assertEquals("Runners g1", ((TextView) chat.findViewById(R.id.tv_circle_title)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_notice).getVisibility());
        assertEquals("2024-06-01 08:00 Park run", ((TextView) chat.findViewById(R.id.tv_notice_content)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.rl_estop).getVisibility());

        ((EditText) chat.findViewById(R.id.et_send_content)).setText("see you there");
        // With no server, sending stores the reply as g1's second row with send state 0, adds it
        // to the list and empties the input.
        chat.findViewById(R.id.btn_send).performClick();
        List<ChatMessage> stored = ChatMessageDao.findByGroup("g1");
        assertEquals(2, stored.size());
        ChatMessage mine = stored.get(1);
        assertEquals("see you there", mine.getContent());
        assertEquals(0, mine.getSendState()); // no server: shown with the resend icon
        assertEquals(1, mine.getDestType());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("", ((EditText) chat.findViewById(R.id.et_send_content)).getText().toString());
    }

    @Test
    public void activityTimePickersStartAtTheRoundedNowAndFillTheLabels() {
        CreateMovementActivity create = Robolectric.buildActivity(CreateMovementActivity.class,
                new Intent().putExtra("groupId", "g1")).setup().get();
        Calendar now = Calendar.getInstance();
        // Rounds the minute up to the next multiple of 5, always later than now: 12 becomes 15 and
        // 15 becomes 20; 58 becomes 60, which Calendar carries into the next hour at :00.
        now.set(Calendar.MINUTE, (now.get(Calendar.MINUTE) + 5) / 5 * 5);
        String expected = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(now.getTime());

        // The end picker is confirmed first and the start picker second; both keep their opening
        // value, so both labels show the same rounded time.
        create.findViewById(R.id.endtimeLayout).performClick();
        pickOk(create);
        assertEquals(expected, ((TextView) create.findViewById(R.id.end_time_tv)).getText().toString());

        create.findViewById(R.id.strattimeLayout).performClick();
        pickOk(create);
        assertEquals(expected, ((TextView) create.findViewById(R.id.start_time_tv)).getText().toString());
        // Both sheets are gone from the back stack once confirmed.
        assertTrue(create.getFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void anEndTimeSheetOpenWhenTheProcessIsKilledIsRestoredWithTheScreen() {
        Intent intent = new Intent().putExtra("groupId", "g1");
        ActivityController<CreateMovementActivity> create = Robolectric.buildActivity(CreateMovementActivity.class,
                intent).setup();
        create.get().findViewById(R.id.endtimeLayout).performClick();
        // The sheet's transaction must be applied before the state is saved, or the saved Bundle
        // would not include it.
        create.get().getFragmentManager().executePendingTransactions();
        Bundle saved = new Bundle();
        create.pause().saveInstanceState(saved).stop();
        // A fresh process state, so only the Bundle carries the open sheet into the new screen.
        Phone.newProcess();
        CreateMovementActivity again = Robolectric.buildActivity(CreateMovementActivity.class, intent).setup(saved).get();
        assertEquals(1, again.getFragmentManager().getBackStackEntryCount()); // the sheet, made again
        assertFalse(again.isFinishing());
    }

    /** Confirms the picker sheet as it opened. */
    private static void pickOk(Activity activity) {
        // Applies pending fragment transactions and drains the looper so the sheet is attached
        // before it is looked up, then does the same after OK so the close is applied before the
        // caller checks anything.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = activity.getFragmentManager().findFragmentById(R.id.decor_view).getView();
        sheet.findViewById(R.id.ok).performClick();
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
