/*
 * Opens the card of ivanov's channel, checks that a tap beside the invite row's text starts
 * nothing, then opens the invite screen. It adds three addresses there and sends them. Each row
 * shows its own result: sidorov, seeded here, gets "отправлено", while petrov and an unknown
 * address get "не отправлено". Finally it reads the StandIn server's record of the notification it
 * holds for user 1003.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the card of the channel ivanov moderates, users are invited to it; the stand-in sends each known user who
 * is not a member an invitation, and each row shows its result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class PagesInviteTest {
    /**
     * Adds user 1003 with an e-mail address, so the invite screen can find sidorov by that
     * address.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn("user|1003|sidorov|secret3|Сидор Сидоров|email=sidorov@saharprom.example");

    /** The channel's card from the channels tab, on its info tab. */
    static Activity openInfoOfChannel(ContactsMainMenuActivity main) throws Exception {
        // openChannelFromTab logs no one in; the caller passes an activity that is already logged
        // in.
        Activity card = ChannelsFeedJobTest.openChannelFromTab(main);
        // Tab index 2 of the card's first shown TabLayout is the info tab, where the invite row
        // lives.
        PagesSupport.first(card, TabLayout.class).getTabAt(2).select();
        return card;
    }

    @Test
    public void invitationsGoToKnownUsersOnly() throws Exception {
        Activity card = openInfoOfChannel((ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1"));
        assertTrue(AppHarness.waitFor(() -> PagesSupport.shownText(card, "Пригласить в сообщество") != null, 15));
        // a tap on the row beside its button opens nothing (not the settings)
        int[] at = new int[2];
        ((View) PagesSupport.shownText(card, "Пригласить в сообщество").getParent()).getLocationInWindow(at);
        // A down and then an up event at one pixel inside the row's top-left corner, sent through
        // the decor view. This takes the normal touch path and hits the row, not the text view
        // that has the click listener.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) card.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0));
        AppHarness.idle(300);
        // getNextStartedActivity would return the queued intent if the tap beside the text had
        // started any screen.
        assertNull(shadowOf(card).getNextStartedActivity());
        PagesSupport.shownText(card, "Пригласить в сообщество").performClick();
        Activity screen = PagesSupport.startNext(card);
        EditText user = (EditText) screen.findViewById(R.id.talvovanInviteUsersUserInfo);
        // The same field and Add button are reused, one address per click, giving three queued
        // entries.
        user.setText("sidorov@saharprom.example");
        screen.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
        user.setText("petrov@saharprom.example");
        screen.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
        user.setText("nobody@saharprom.example");
        screen.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
        // Lets the three added rows be drawn before Send is pressed.
        AppHarness.idle(300);
        screen.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();

        // Waits until at least one "не отправлено" marker is drawn, which is when the results are
        // in place.
        assertTrue(AppHarness.waitFor(() -> PagesSupport.texts(screen).contains("[не отправлено]"), 15));
        String shown = PagesSupport.texts(screen);
        assertTrue(shown, shown.contains("[sidorov@saharprom.example][отправлено]") && shown.contains("[petrov@saharprom.example][не отправлено]")
                && shown.contains("[nobody@saharprom.example][не отправлено]"));
        // notificationStatuses(1003) maps notification titles to status codes. The invitation for
        // the channel is recorded for sidorov with status 0.
        assertEquals(Integer.valueOf(0), standIn.server().notificationStatuses(1003).get("Приглашение в сообщество «Новости Сахарпрома»"));
    }
}
