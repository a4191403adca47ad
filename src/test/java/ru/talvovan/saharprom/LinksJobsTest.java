/*
 * Logs in with AppHarness.StandIn active and feeds each kind of link to
 * UrlClickProcessController.processUrlClick. The intent each link starts is read from the
 * application's started-activity queue. Most routes answer at once. The call link goes through a
 * permission request and onRequestPermissionsResult. Unique names are resolved asynchronously, so
 * those checks poll.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.UrlClickProcessController;

/** Links in messages and posts go where UrlClickProcessController / TalvovanInnerLinksRouter send them. */
@RunWith(RobolectricTestRunner.class)
public class LinksJobsTest {

    /**
     * Kept as a field so JUnit applies the rule around the test.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    private static Intent next() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns null when the intent names no component, as with the VIEW, SENDTO and CALL intents.
     */
    private static String cls(Intent i) {
        return i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void eachKindOfLinkGoesWhereTheRouterSendsIt() throws Exception {
        BaseActivity a = (BaseActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // Drains the intents started by launch and login, so the first next() below belongs to the
        // first click.
        while (next() != null) { }

        // mailto: a mail app
        assertTrue(UrlClickProcessController.processUrlClick("mailto:ivanov@saharprom.example", a));
        Intent i = next();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto:ivanov@saharprom.example", i.getDataString());

        // tel: without CALL_PHONE the permission is asked first; once granted, the call starts
        assertTrue(UrlClickProcessController.processUrlClick("tel:+70000000001", a));
        // Without CALL_PHONE the app asks for it, and Robolectric records the request as an
        // activity start with this action. The 121 checked next is the request code the result
        // call below must echo.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        assertEquals(121, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Delivering the grant with the same code carries out the pending call, so the next intent
        // is CALL for the first number.
        a.onRequestPermissionsResult(121, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        i = next();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        assertEquals("tel:+70000000001", i.getDataString());
        // with the permission held, the call starts at once
        UrlClickProcessController.processUrlClick("tel:+70000000002", a);
        assertEquals("tel:+70000000002", next().getDataString());

        // inner link to a section: the settings screen
        UrlClickProcessController.processUrlClick("https://m.portal.example/settings", a);
        assertEquals(ApplicationSettingsActivity.class.getName(), cls(next()));

        // inner link to an element's section: the organisation's info tab
        UrlClickProcessController.processUrlClick("https://m.portal.example/287000005001/info", a);
        i = next();
        assertEquals(OneElementActivity.class.getName(), cls(i));
        // The start tab is passed as its caption text, so it is compared with the string resource.
        assertEquals(a.getString(R.string.action_element_info), BundleIntentUtils.getParamFromIntent(i, "one_element_start_fragment", ""));

        // a repost link: the post in its channel
        UrlClickProcessController.processUrlClick("TalvovanRepostPrefix:4:5804->1001:7", a);
        i = next();
        assertEquals(OneElementActivity.class.getName(), cls(i));
        assertEquals(a.getString(R.string.action_element_forums), BundleIntentUtils.getParamFromIntent(i, "one_element_start_fragment", ""));
        assertEquals(1001, (int) BundleIntentUtils.getParamFromIntent(i, "forum_msg_ser_id", -1));
        assertEquals(7, (int) BundleIntentUtils.getParamFromIntent(i, "forum_msg_num_id", -1));

        // a unique name: resolved by the stand-in's elinfo, then the element's card
        UrlClickProcessController.processUrlClick("@saharprom", a);
        // The lookup answers later. The lambda asserts only on a non-null intent and otherwise
        // keeps polling.
        assertTrue(AppHarness.waitFor(() -> {
            Intent n = next();
            if (n != null) {
                assertEquals(OneElementActivity.class.getName(), cls(n));
                assertTrue(BundleIntentUtils.getParamFromIntent(n, "bundle_param_element", "").contains("5001"));
            }
            return n != null;
        }, 20));
        // an unknown name: the stand-in finds nothing and the user is told so
        UrlClickProcessController.processUrlClick("@nosuchname", a);
        assertTrue(AppHarness.waitFor(() -> "Не удалось определить элемент".equals(ShadowToast.getTextOfLatestToast()), 20));
        // After the toast, nothing is started for the unknown name.
        assertNull(next());

        // anything else: the external browser
        UrlClickProcessController.processUrlClick("https://site.example/price", a);
        i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://site.example/price", i.getDataString());
        // a platform page that is no inner section: the browser, with the user's auth token
        UrlClickProcessController.processUrlClick("https://m.portal.example/some/page", a);
        i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // startsWith rather than equals because an auth_token query parameter is added to the page
        // URL.
        assertTrue(i.getDataString().startsWith("https://m.portal.example/some/page"));
        assertNotNull(i.getData().getQueryParameter("auth_token"));
        assertTrue(i.getData().getQueryParameter("auth_token").length() > 0);
    }
}
