package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J30: users are invited to a community; the stand-in sends each known user an invitation, and each row shows its result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class PagesInviteTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(PagesSupport.EXTRA_SEED);

    @Test
    public void invitationsGoToKnownUsersOnly() throws Exception {
        AppHarness.launchAndLogIn("ivanov", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteUsersToTalvovanCommunityActivity.class);
        intent.putExtra(InviteUsersToTalvovanCommunityActivity.COMMUNITY_ID_PARAM, 5901);
        Activity screen = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
        EditText user = (EditText) screen.findViewById(R.id.talvovanInviteUsersUserInfo);
        user.setText("petrov@saharprom.example");
        screen.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
        user.setText("nobody@saharprom.example");
        screen.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
        AppHarness.idle(300);
        screen.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();

        assertTrue(AppHarness.waitFor(() -> PagesSupport.texts(screen).contains("[не отправлено]"), 15));
        String shown = PagesSupport.texts(screen);
        assertTrue(shown, shown.contains("[petrov@saharprom.example][отправлено]") && shown.contains("[nobody@saharprom.example][не отправлено]"));
        assertEquals(Integer.valueOf(0), standIn.server().notificationStatuses(1002).get("Приглашение в сообщество «Склад онлайн»"));
    }
}
