/*
 * Checks two system-level paths of notifications: the unread badge count and the tap on a platform
 * notification. After login the badge must reach 2. The test then simulates a read on another
 * device: it performs the HTTP login for device SRK and builds an auth token from the server's
 * spwd for that login. It posts the new state to the portal, and the StandIn server pushes it
 * back, dropping the badge to 1. Last, it builds the tap intent for notification type 4 and
 * follows started activities until the inbox appears.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.saharprom.utils.ApplicationNotificationManager;

/** The badge count follows the stand-in's socket pushes, and a platform notification's tap opens the inbox. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsSystemTest {
    /**
     * Device id used for the second device's login and XOR-ed byte by byte with spwd; it must hold
     * at least 32 hex digits.
     */
    private static final String SRK = "0123456789ABCDEF0123456789ABCDEF";
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(PagesSupport.EXTRA_SEED[6]);

    private static String get(String url) throws Exception {
        // Reads the whole response body as UTF-8, and the try-with-resources closes the stream
        // even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving a 32-character string; %02x
        // keeps leading zeros, so the byte 0x0a gives "0a".
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** The user's auth token on another device (SRK), after that device's HTTP login. */
    private String tokenOnOtherDevice(String login, String passwordHex, int userId) throws Exception {
        get("https://adm.registry.example/registry/?module=user_login&srid=" + SRK + "&handle=" + login + "&passwd=" + passwordHex + "&area=saharprom");
        // spwd is issued by the server for this login only after the HTTP login above.
        String spwd = standIn.server().spwdFor(login);
        StringBuilder x = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // Pairs of hex digits from spwd and SRK are parsed as bytes and XOR-ed, so the bytes
            // a5 and 0f give "aa". spwd must have at least 32 hex characters, or substring throws.
            int a = Integer.parseInt(spwd.substring(i * 2, i * 2 + 2), 16), b = Integer.parseInt(SRK.substring(i * 2, i * 2 + 2), 16);
            x.append(String.format("%02x", a ^ b));
        }
        // The timestamp is in seconds and is embedded in both the digest and the token.
        long t = System.currentTimeMillis() / 1000;
        // The token is "s", then the MD5 of x + userId + x + t, then "-t-userId"; with t = 100 and
        // userId 1001 it ends in "-100-1001".
        return "s" + md5(x.toString() + userId + x + t) + "-" + t + "-" + userId;
    }

    @Test
    public void badgeFollowsTheStandInsPushesAndTheNotificationOpensTheInbox() throws Exception {
        AppHarness.launchAndLogIn("ivanov", "secret1");
        // the badge counts the unread message from petrov and the unread important notification
        assertTrue(AppHarness.waitFor(() -> ApplicationNotificationManager.getAllNewEventsCount() == 2, 20));

        // ivanov reads the important notification on another device: the stand-in pushes its new state here
        String sid = ru.talvovan.saharprom.db.DB.getOneString("SELECT UCB_SID FROM UCBMSG WHERE UCB_PRIORITY>=6", "");
        String token = tokenOnOtherDevice("ivanov", "73656372657431", 1001);
        // The body maps that notification's sid to state 1 as URL-encoded JSON.
        String answer = get("https://m.portal.example/mitigate?auth_token=" + token + "&notifications="
                + java.net.URLEncoder.encode("{\"" + sid + "\":1}", "UTF-8"));
        assertTrue(answer, answer.contains("\"status\":true"));
        assertTrue(AppHarness.waitFor(() -> ApplicationNotificationManager.getAllNewEventsCount() == 1, 20));
        // The pushed state is written to the local row as well as being reflected in the badge.
        assertEquals(1, ru.talvovan.saharprom.db.DB.getOneInt("SELECT UCB_STATUS FROM UCBMSG WHERE UCB_PRIORITY>=6", -1));

        // a tap on the platform notification (type 4) opens the inbox (through the launcher screen)
        Intent tap = shadowOf(ApplicationNotificationManager.getPendingIntentForNotification(4, null, RuntimeEnvironment.getApplication(), false, 0))
                .getSavedIntent();
        // The activity is built from the intent's component class, which is launched with the tap
        // intent itself so that its extras reach it.
        Activity target = Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get();
        AppHarness.idle(1000);
        StringBuilder path = new StringBuilder(target.getClass().getSimpleName());
        // At most three further hops are followed, each recorded in the path shown on failure; the
        // loop stops early when a screen starts nothing more.
        for (int i = 0; i < 3 && !(target instanceof TalvovanNotificationsActivity); i++) {
            Activity next = PagesSupport.startNext(target);
            if (next == null) break;
            target = next;
            path.append(" > ").append(target.getClass().getSimpleName());
        }
        assertTrue(path.toString(), target instanceof TalvovanNotificationsActivity);
    }
}
