/*
 * Opens the portal's community-creation web form through the inherited web-form activity. When the
 * starting intent has no start URL, it writes the form's URL, title and display parameters into
 * the intent before the parent's onCreate reads them. It also maps a kind number to the URL
 * template of a community web action.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;

/**
 * Creating a community (channel) in Talvovan: the web form of the portal, whose answer (the new
 * element) is handled as for the other "add organisation/community" web forms. It also gives
 * the URL templates of the community web actions.
 */
public class CreateTalvovanCommunityActivity extends WebAddTalvovanOrgCommunityActivity {

    private static final String TAG = "CTCA";

    /**
     * Kind numbers accepted by getCommunityChangeUrl.
     */
    public static final int COMMUNITY_URL_CREATE = 0;
    public static final int COMMUNITY_URL_CHANGE_UNIQUE_NAME = 1;
    public static final int COMMUNITY_URL_INVITE_USERS = 2;

    /**
     * 0: create a community, 1: change the unique name (__COMMUNITY_ID__ and __NAME__ to be
     * substituted), 2: invite users. Null for an unknown kind.
     */
    public static String getCommunityChangeUrl(int kind) {
        // Each known kind returns its TalvovanUsedWebLinks template. Any other number is logged as
        // an error and gives null, which callers must check.
        switch (kind) {
            case COMMUNITY_URL_CREATE:
                return TalvovanUsedWebLinks.getUrlCreateCommunity();
            case COMMUNITY_URL_CHANGE_UNIQUE_NAME:
                return TalvovanUsedWebLinks.getUrlChangeCommunityUniqueName();
            case COMMUNITY_URL_INVITE_USERS:
                return TalvovanUsedWebLinks.getUrlInviteUsersToCommunity();
        }
        RVSLog.logError(TAG, "getCommunityChangeUrl ! unknown kind=" + kind);
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Started with a bare intent: the web form parameters are put in before the web screen
        // reads them.
        Intent intent = getIntent();
        // A missing intent is replaced by an empty one, which then gets the form parameters below.
        if (intent == null) {
            intent = new Intent();
        }
        // The parameters are written only when no start URL is present, so a caller's own URL and
        // settings are kept.
        if (StringEx.isStringEmpty(BundleIntentUtils.getParamFromIntent(intent, WebAppUrlActivity.WEB_APP_START_URL_PARAM, ""))) {
            BundleIntentUtils.putParamToIntent(intent, "web_app_title_param", "Создать сообщество");
            // The URL goes through RVS.prepareUrlForTalvovan before it is stored.
            BundleIntentUtils.putParamToIntent(intent, WebAppUrlActivity.WEB_APP_START_URL_PARAM,
                    RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlForCreateCommunityInTalvovan()));
            BundleIntentUtils.putParamToIntent(intent, "web_app_tag_for_log_param", "WEBNEWCOMMUNITY");
            BundleIntentUtils.putParamToIntent(intent, "web_app_own_urls_param", "");
            BundleIntentUtils.putParamToIntent(intent, "web_app_need_token_param", false);
            BundleIntentUtils.putParamToIntent(intent, "web_app_show_error_as_dialog_param", false);
            BundleIntentUtils.putParamToIntent(intent, "web_app_back_is_arrow_param", "true");
            // setIntent makes the filled intent the one getIntent returns from here on.
            setIntent(intent);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // Prefixes the parent's description, so logs show which web form this is.
        return String.format("CreateTalvovanCommunityActivity>%s", super.getActivityCurrentStateDescription());
    }
}
