/*
 * Builds the endpoint URLs the client uses for registration, login, search, uploads, logs, push
 * tokens and community, channel and forum actions. Most getters start from a hard-coded template,
 * let a stored setting under the REALTY_URLS document replace it by tag (through DB, or through
 * Container plus SimpleXML), then pass the result through addAuthTokenParamIfNeeded. MarketAppInfo
 * flags pick inner-app variants, either by swapping in a template that carries an org placeholder
 * or through getPrefixForTalvovanUrl, which chooses the host put into String.format templates.
 * Double-underscore placeholders and format specifiers are returned unfilled for callers to
 * substitute, and the class keeps no mutable state between calls.
 */
package ru.talvovan.saharprom.utils;

import java.util.Map;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * All members are static; each getter repeats its settings lookup on every call instead of caching
 * a result.
 */
public class TalvovanUsedWebLinks {
    /**
     * Parameter name that addAuthTokenParamIfNeeded searches for before it appends anything.
     */
    public static final String AUTH_TOKEN_PARAM_NAME = "auth_token";
    public static final String AUTH_TOKEN_PARAM_DEF_VALUE = "__AUTH_TOKEN__";
    /**
     * Text appended by addAuthTokenParamIfNeeded, "auth_token=__AUTH_TOKEN__", whose value is a
     * placeholder the caller replaces with the real token.
     */
    public static final String AUTH_TOKEN_PARAM = AUTH_TOKEN_PARAM_NAME+"="+AUTH_TOKEN_PARAM_DEF_VALUE;

    public static final String TALVOVAN_URL_FOR_SEND_FILES_TAG = "url_for_send_files";
    private static final String TALVOVAN_LOGS_TAG = "logs_url";

    public static final String TALVOVAN_USER_REGISTER_TAG = "talvovan_reg_user";
    public static final String TALVOVAN_IDENTIFIER_RESOLVE_TAG = "talvovan_identifier_resolve";
    public static final String TALVOVAN_PWDRESTORE_TAG = "pwdrestore_url";
    public static final String TALVOVAN_SOLRSEARCH_TAG = "solrsearch";
    public static final String TALVOVAN_URL_FOR_POST_MATERIAL = "url_for_post_material";
    public static final String TALVOVAN_URL_FOR_GET_SUBJECTS_FOR_POST_MATERIAL = "url_for_get_subjects_for_post_material";
    public static final String TALVOVAN_URL_FOR_EDIT_SETTINGS = "url_for_edit_settings";
    public static final String TALVOVAN_URL_FOR_WEB_REGISTRATION = "url_for_web_registration";
    public static final String TALVOVAN_URL_FOR_CHANGE_HOMEPAGE_TAG = "url_for_change_homepage";
    public static final String TALVOVAN_URL_FOR_COMMUNICATIONS_ONLINE_STATUSES = "url_for_communications_online_statuses";
    public static final String TALVOVAN_URL_FOR_CHANNEL_ADD_MESSAGE_ACTIONS = "url_for_channel_add_message_actions";
    public static final String TALVOVAN_URL_FOR_CHANNEL_MESSAGE_AVAILABLE_ACTIONS = "url_for_channel_message_available_actions";
    public static final String TALVOVAN_URL_FOR_ADD_EDIT_MESSAGE_IN_CHANNEL = "talvovan_url_for_add_edit_message_in_channel";
    public static final String TALVOVAN_URL_FOR_COMPLAIN = "complain_url";
    public static final String TALVOVAN_SUBSCRIBE_COMMUNITY_TAG = "talvovan_subscribe_community";
    public static final String TALVOVAN_URL_FOR_JOIN_TALVOVAN_ENTITY = "join_talvovan_entity_url";
    public static final String TALVOVAN_URL_FOR_TALVOVAN_ENTITY_JOIN_ACTIONS = "talvovan_entity_join_actions_url";
    public static final String TALVOVAN_URL_FOR_TALVOVAN_FORUM_MESSAGE_POST = "talvovan_url_for_talvovan_forum_message_post";
    public static final String TALVOVAN_URL_FOR_TALVOVAN_FORUM_COMMENT_POST = "talvovan_url_for_talvovan_forum_comment_post";
    public static final String TALVOVAN_URL_FOR_TALVOVAN_FORUM_MESSAGE_DELETE = "talvovan_url_for_talvovan_forum_message_delete";
    public static final String TALVOVAN_URL_FOR_CREATE_ORG_IN_TALVOVAN = "talvovan_url_for_create_org_in_talvovan";
    public static final String TALVOVAN_URL_FOR_CREATE_COMMUNITY_IN_TALVOVAN = "talvovan_url_for_create_community_in_talvovan";
    public static final String TALVOVAN_INSTALL_APP_TAG = "talvovan_install_app";
    public static final String TALVOVAN_URL_FOR_CREATE_CHANNEL_INNER_ORG = "talvovan_url_for_create_channel_inner_org";
    public static final String TALVOVAN_URL_FOR_CREATE_NEW_CHANNEL = "talvovan_url_for_create_new_channel";
    public static final String TALVOVAN_URL_FOR_CHECK_VIEW_RIGHTS_FOR_FEED = "talvovan_url_for_check_view_rights_for_feed";
    public static final String TALVOVAN_URL_FOR_CHANGE_NOTIFICATION_STATE = "talvovan_url_for_change_notification_state";
    /**
     * Document type that holds the URL overrides; many getters below pass the same "REALTY_URLS"
     * literal directly instead of this constant.
     */
    private static final String TALVOVAN_LOGS_DOCUMENT_TYPE = "REALTY_URLS";
    /**
     * Settings type that Container lookups pair with the REALTY_URLS document; getUrlSendFiles and
     * getUrlChangeHomePageParams pass the same literal.
     */
    private static final String TALVOVAN_LOGS_SETTINGS_TYPE = "RVS_SETTINGS_TYPE";
    public static final String INVITE_USERS_TO_COMMUNITY_URL_TAG = "talvovan_invite_users_to_community";
    public static final String CHANGE_COMMUNITY_UNIQUE_NAME_URL_TYPE_TAG = "talvovan_change_community_unique_name";
    public static final String CREATE_COMMUNITY_URL_TYPE_TAG = "talvovan_create_community";
    public static final String TALVOVAN_URL_FOR_CHECK_VIEW_RIGHTS_FOR_FEED_PLACEHOLDER_UNUSED = null;

    /**
     * Appends the auth_token placeholder parameter unless the URL already has one, so every getter
     * that calls it yields at most one auth_token pair.
     */
    public static String addAuthTokenParamIfNeeded(String url) {
        String ret = url;
        // A null or empty URL is returned as it is, with no separator and no parameter added.
        if (ret != null && ret.length() != 0) {
            boolean authTokenParamFound = StringEx.urlHasParam(url, AUTH_TOKEN_PARAM_NAME);
            if (!authTokenParamFound) {
                boolean isParamEquested = StringEx.getUrlParamCount(ret) > 0;
                ret = String.format("%s%s%s", ret, isParamEquested ? "&" : "?", AUTH_TOKEN_PARAM);
            }

        }
        return ret;
    }

    /**
     * Forum follow or unfollow endpoint; subject, type, follow value, user and session
     * placeholders are left for the caller.
     */
    public static String getUrlForumChangeSubscription() {
        String url_for_forum_change_subscription = "https://www.portal.example/webchat/common_api/follow/subject_id/__SUBJECT_ID__/type/__TYPE__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__";
        // The built-in template is handed to the lookup as its third argument, and whatever the
        // lookup returns replaces it.
        url_for_forum_change_subscription = DB.getSystemElementTagValue(TALVOVAN_LOGS_DOCUMENT_TYPE, TALVOVAN_SUBSCRIBE_COMMUNITY_TAG, url_for_forum_change_subscription);
        String ret = url_for_forum_change_subscription;
        // In inner-app mode the looked-up value is replaced by a fixed template that adds
        // org=__INNER_ORG_ID__.
        if (MarketAppInfo.isSomeInnerApp()) {
            ret = "https://www.portal.example/webchat/common_api/follow/subject_id/__SUBJECT_ID__/type/__TYPE__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__";
        }

        // The auth token is appended last, after the inner-app choice, so both variants receive
        // it; since both already have a query it is joined with "&".
        ret = addAuthTokenParamIfNeeded(ret);
        return ret;
    }

    /**
     * App install or subscription endpoint, built in the same three steps as the forum variant:
     * lookup by tag, inner-app override, auth token.
     */
    public static String getUrlAppChangeSubscription() {
        String url_for_app_change_subscription = "https://www.portal.example/webchat/common_api/app/subject_id/__SUBJECT_ID__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__";
        url_for_app_change_subscription = DB.getSystemElementTagValue(TALVOVAN_LOGS_DOCUMENT_TYPE, TALVOVAN_INSTALL_APP_TAG, url_for_app_change_subscription);
        String ret = url_for_app_change_subscription;
        if (MarketAppInfo.isSomeInnerApp()) {
            ret = "https://www.portal.example/webchat/common_api/app/subject_id/__SUBJECT_ID__?follow=__FOLLOW_VALUE__&user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__";
        }

        ret = addAuthTokenParamIfNeeded(ret);
        return ret;
    }

    /**
     * Community creation endpoint, read in two steps: Container fetches the whole settings content
     * for the RVS_SETTINGS_TYPE and REALTY_URLS pair, then SimpleXML pulls one tag out of it.
     */
    public static String getUrlCreateCommunity() {
        String url_for_create_community = "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__";
        // The built-in URL is passed as the last argument to both calls, once to the content fetch
        // and once to the tag extraction.
        url_for_create_community = SimpleXML.getTagValue(Container.getSystemElementContentByDocType(TALVOVAN_LOGS_SETTINGS_TYPE, TALVOVAN_LOGS_DOCUMENT_TYPE, url_for_create_community), CREATE_COMMUNITY_URL_TYPE_TAG, url_for_create_community);
        String ret = url_for_create_community;
        // The inner-app branch discards the stored value and uses the fixed template with the org
        // placeholder.
        if (MarketAppInfo.isSomeInnerApp()) {
            ret = "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__";
        }

        ret = addAuthTokenParamIfNeeded(ret);
        return ret;
    }

    /**
     * Renames a community; the caller fills __COMMUNITY_ID__ and __NAME__ as well as the user and
     * session placeholders. Uses the same two-step read as getUrlCreateCommunity.
     */
    public static String getUrlChangeCommunityUniqueName() {
        String url_for_change_community_unique_name = "https://portal.example/org/set-unique-name?user_id=__USER_ID__&session_id=__SESSION_ID__&for=__COMMUNITY_ID__&name=__NAME__";
        url_for_change_community_unique_name = SimpleXML.getTagValue(Container.getSystemElementContentByDocType(TALVOVAN_LOGS_SETTINGS_TYPE, TALVOVAN_LOGS_DOCUMENT_TYPE, url_for_change_community_unique_name), CHANGE_COMMUNITY_UNIQUE_NAME_URL_TYPE_TAG, url_for_change_community_unique_name);
        String ret = url_for_change_community_unique_name;
        if (MarketAppInfo.isSomeInnerApp()) {
            ret = "https://portal.example/org/set-unique-name?user_id=__USER_ID__&session_id=__SESSION_ID__&for=__COMMUNITY_ID__&name=__NAME__&org=__INNER_ORG_ID__";
        }

        ret = addAuthTokenParamIfNeeded(ret);
        return ret;
    }

    /**
     * Invitation endpoint read through the same Container plus SimpleXML path, with the same
     * inner-app override and auth token step.
     */
    public static String getUrlInviteUsersToCommunity() {
        String url_for_invite_users_to_community = "https://portal.example/org/invite?user_id=__USER_ID__&session_id=__SESSION_ID__";
        url_for_invite_users_to_community = SimpleXML.getTagValue(Container.getSystemElementContentByDocType(TALVOVAN_LOGS_SETTINGS_TYPE, TALVOVAN_LOGS_DOCUMENT_TYPE, url_for_invite_users_to_community), INVITE_USERS_TO_COMMUNITY_URL_TAG, url_for_invite_users_to_community);
        String ret = url_for_invite_users_to_community;
        if (MarketAppInfo.isSomeInnerApp()) {
            ret = "https://portal.example/org/invite?user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__";
        }

        ret = addAuthTokenParamIfNeeded(ret);
        return ret;
    }

    /**
     * Host used by every String.format template below; the inner-app host itself holds a
     * __INNER_MINITEL__ placeholder, so callers must replace it before the URL resolves.
     */
    public static String getPrefixForTalvovanUrl() {
        return MarketAppInfo.isSomeInnerApp() ? "__INNER_MINITEL__.i.portal.example" : "m.portal.example";
    }

    /**
     * Endpoint that resolves an identifier to element info, looked up under the
     * talvovan_identifier_resolve tag.
     */
    public static String getUrlTalvovanIdentifierResolve() {
        String url = "https://portal.example/webchat/common_api/elinfo?user_id=__USER_ID__&session_id=__SESSION_ID__";
        url = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_IDENTIFIER_RESOLVE_TAG, url);

        // For inner apps the method returns the fixed org template directly, so the value looked
        // up above does not reach the result in that mode.
        if (MarketAppInfo.isSomeInnerApp()) {
            return addAuthTokenParamIfNeeded("https://portal.example/webchat/common_api/elinfo?user_id=__USER_ID__&session_id=__SESSION_ID__&org=__INNER_ORG_ID__");
        }

        return addAuthTokenParamIfNeeded(url);
    }

    /**
     * Password recovery page; unlike most getters it gets no auth_token parameter and no inner-app
     * variant.
     */
    public static String getUrlRestorePwd() {
        String url_for_restore_pwd = "https://reg.portal.example/local/recovery?backto=http%3A%2F%2Fportal.example%2F";
        url_for_restore_pwd = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_PWDRESTORE_TAG, url_for_restore_pwd);
        return url_for_restore_pwd;
    }

    /**
     * Registration endpoint whose time, key and area placeholders are filled by the caller.
     */
    public static String getUrlUserRegister() {
        String url_for_reg = "https://reg.portal.example/local/reg?source=mobile&time=__TIME__&key=__KEY__&area=__AREA__&is_first=1";
        url_for_reg = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_USER_REGISTER_TAG, url_for_reg);

        // Only the suffix is checked, so a stored URL carrying is_first=1 somewhere other than the
        // end gets a second copy appended.
        if (!url_for_reg.endsWith("&is_first=1")) {
            url_for_reg += "&is_first=1";
        }
        // Every "http:" occurrence becomes "https:"; an https URL is left as is because "https:"
        // does not contain "http:".
        url_for_reg = url_for_reg.replace("http:", "https:");
        return url_for_reg;
    }

    /**
     * Ends with "email=" so the caller appends the address directly.
     */
    public static String getUrlUserCheckEmail() {
        return "https://adm.registry.example/registry/?module=checkuser&area=talvovan&email=";
    }

    public static String getUrlUserGetRegions() {
        return "https://reg.portal.example/local/region?country=__COUNTRY_ID__";
    }

    /**
     * true selects the region-part list for a region; false selects the city list for the region
     * with old=0.
     */
    public static String getUrlUserGetProvinces(boolean province) {
        if (province)
            return "https://reg.portal.example/local/region_part?region=__REGION_ID__";

        return "https://reg.portal.example/local/sity?region=__REGION_ID__&old=0";
    }

    public static String getUrlUserGetCities() {
        return "https://reg.portal.example/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__";
    }

    /**
     * Returns a String.format pattern rather than a finished URL; the caller must supply arguments
     * in the order of its %s specifiers.
     */
    public static String getUrlNClientAuth() {
        String ret;
        // The one-org check is made before the root-element check, so an app matching both gets
        // the one-org pattern, which takes five arguments ending with org.
        if (MarketAppInfo.isRVSCenterOneOrg()) {
            ret = "https://adm.registry.example/registry/?module=user_login_org&srid=%s&handle=%s&passwd=%s&area=%s&org=%s";
        } else if (MarketAppInfo.isAppWithRootElement()) {
            // The root-element pattern takes four arguments: type, srid, handle, pass.
            ret = "https://m.portal.example/?module=api&action=xml-login-info&type=%s&srid=%s&handle=%s&pass=%s";
        } else {
            // Default pattern with five %s; the last one sits directly after the area value, so
            // whatever the caller passes there is concatenated onto area.
            ret = "https://" + (NClient.TEST_EXTERNAL ? "adm.registry.example" : "adm.registry.example") + "/registry/?module=user_login&srid=%s&handle=%s&passwd=%s&area=%s%s";
        }

        return ret;
    }

    /**
     * Search endpoint, looked up under the solrsearch tag.
     */
    public static String getUrlSolrSearch() {
        String url = "https://" + (NClient.TEST_EXTERNAL ? "adm.registry.example" : "adm.registry.example") + "/registry/?module=solrsearch";
        url = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_SOLRSEARCH_TAG, url);

        // Inner apps get a different module, solrsearchone_org, and an org placeholder in place of
        // the looked-up value.
        if (MarketAppInfo.isSomeInnerApp()) {
            return addAuthTokenParamIfNeeded("https://adm.registry.example/registry/?module=solrsearchone_org&org=__INNER_ORG_ID__");
        }

        return addAuthTokenParamIfNeeded(url);
    }

    /**
     * Upload endpoint read through Container with the settings type and document type given as
     * literals; the auth token is appended afterwards.
     */
    public static String getUrlSendFiles() {
        String ret = "https://"+(NClient.TEST_EXTERNAL?"uploads.example":"uploads.example")+"/?module=mobile_uploadFile&user_id=__USER_ID__&session_id=__SESSION_ID__";
        ret = Container.getSystemElementTagValue("RVS_SETTINGS_TYPE", "REALTY_URLS", TALVOVAN_URL_FOR_SEND_FILES_TAG, ret);
        return addAuthTokenParamIfNeeded(ret);
    }

    /**
     * Home page settings URL, returned without an auth token.
     */
    public static String getUrlChangeHomePageParams() {
        String ret = "https://portal.example/com/application/";
        ret = Container.getSystemElementTagValue("RVS_SETTINGS_TYPE", "REALTY_URLS", TALVOVAN_URL_FOR_CHANGE_HOMEPAGE_TAG, ret);
        return ret;
    }

    /**
     * Logs upload endpoint, read by parsing the settings content as tag values instead of a single
     * tag lookup.
     */
    public static String getUrlSendLogs() {
        String logs_params = "";
        String url_for_logs = "https://"+(NClient.TEST_EXTERNAL?"adm.registry.example":"adm.registry.example")+"/registry/user_logs.php";
        // The default passed in is a full <logs_url> fragment, so the parsing below can find the
        // tag even when only the default comes back.
        logs_params = Container.getSystemElementContentByDocType(TALVOVAN_LOGS_SETTINGS_TYPE, TALVOVAN_LOGS_DOCUMENT_TYPE, "<" + TALVOVAN_LOGS_TAG + ">"+url_for_logs+"</"+TALVOVAN_LOGS_TAG+">");
        // A null or empty content skips parsing and keeps the built-in URL.
        if (logs_params != null && logs_params.length() > 0) {
            Map<String, String> tagValues = SimpleXML.getSkinValues(logs_params);
            // A missing logs_url entry goes through strDef with an empty default, which the blank
            // check below then handles.
            url_for_logs = StringEx.strDef(tagValues.get(TALVOVAN_LOGS_TAG), "");
        }

        // Any blank result, including whitespace only, restores the built-in URL, so the method
        // does not return an empty address from this path.
        if (url_for_logs.trim().length() == 0) {
            url_for_logs = "https://"+(NClient.TEST_EXTERNAL?"adm.registry.example":"adm.registry.example")+"/registry/user_logs.php";
        }

        return url_for_logs;
    }

    /**
     * Push token registration pattern with %d specifiers, two for user and session, plus a third
     * for org in the inner-app variant; callers must pass integer arguments in that order.
     */
    public static String getUrlPushRegister() {
        String url_for_reg_push_token = "https://"+(NClient.TEST_EXTERNAL?"adm.registry.example":"adm.registry.example")+"/registry/?module=token&user_id=%d&session_id=%d";
        if (MarketAppInfo.isSomeInnerApp()) {
            url_for_reg_push_token = "https://"+(NClient.TEST_EXTERNAL?"adm.registry.example":"adm.registry.example")+"/registry/?module=token_one_org&user_id=%d&session_id=%d&org=%d";
        }
        // Both patterns already have a query, so the token is joined with "&"; the added text
        // contains no % and so does not disturb the later String.format.
        url_for_reg_push_token = addAuthTokenParamIfNeeded(url_for_reg_push_token);
        return url_for_reg_push_token;
    }

    /**
     * Material posting endpoint; its built-in template already has an auth_token parameter, which
     * the helper checks for before appending.
     */
    public static String getUrlForPostTalvovanMaterial() {
        String url_for_post = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_POST_MATERIAL,
                String.format("https://%s/news-create-tpl?response_format=json&user_guid=__USER_ID__&user_time=__USER_TIME__&user_session_id=__SESSION_ID__&user_token=__USER_TOKEN__&auth_token=__AUTH_TOKEN__", getPrefixForTalvovanUrl()));
        url_for_post = addAuthTokenParamIfNeeded(url_for_post);
        return url_for_post;
    }

    /**
     * Returns the subjects a material can be posted to; child-group and event flags are
     * placeholders the caller fills.
     */
    public static String getUrlForGetSubjectsForTalvovanMaterial() {
        String url_for_subjects = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_GET_SUBJECTS_FOR_POST_MATERIAL,
                String.format("https://%s/util/get.faces?response_format=json&user_guid=__USER_ID__&user_time=__USER_TIME__&user_session_id=__SESSION_ID__&user_token=__USER_TOKEN__&with_child_groups=__CHILD_GROUPS__&with_events=__EVENTS__&auth_token=__AUTH_TOKEN__", getPrefixForTalvovanUrl()));
        url_for_subjects = addAuthTokenParamIfNeeded(url_for_subjects);
        return url_for_subjects;
    }

    /**
     * Web registration page, with only an area placeholder and no auth token.
     */
    public static String getUrlForWebRegistration() {
        String url_for_reg = "https://m.portal.example/registration?area=__AREA__";
        url_for_reg = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_WEB_REGISTRATION, url_for_reg);
        return url_for_reg;
    }

    /**
     * Endpoint that checks whether the user may manage an item of the given id and type.
     */
    public static String getUrlForEditSettings() {
        String url_for_edit_settings = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_EDIT_SETTINGS,
                String.format("https://%s/user/can_manage-ctl?item_id=__ITEM_ID__&item_type=__ITEM_TYPE__", getPrefixForTalvovanUrl()));
        url_for_edit_settings = addAuthTokenParamIfNeeded(url_for_edit_settings);
        return url_for_edit_settings;
    }

    /**
     * Online status check for the user placeholder __USER_STATUS_GUID__.
     */
    public static String getUrlForCommunicationsOnlineStatuses() {
        String url_for_check_communications_statuses = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_COMMUNICATIONS_ONLINE_STATUSES,
                String.format("https://%s/user/status?user_guid=__USER_STATUS_GUID__", getPrefixForTalvovanUrl()));
        url_for_check_communications_statuses = addAuthTokenParamIfNeeded(url_for_check_communications_statuses);
        return url_for_check_communications_statuses;
    }

    /**
     * Lists actions available for adding a message in the channel named by __CHANNEL_MINITEL__.
     */
    public static String getUrlForChannelAddMessageActions() {
        String url = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_CHANNEL_ADD_MESSAGE_ACTIONS,
                String.format("https://%s/feed/getAvailableActionsInChannel?channel=__CHANNEL_MINITEL__", getPrefixForTalvovanUrl()));
        url = addAuthTokenParamIfNeeded(url);
        return url;
    }

    /**
     * Lists actions available on a given material, identified by id and type placeholders.
     */
    public static String getUrlForChannelMessageAvailableActions() {
        String url = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_CHANNEL_MESSAGE_AVAILABLE_ACTIONS,
                String.format("https://%s/feed/getAvailableActionsWithMaterial?material_id=__MATERIAL_ID__&material_type=__MATERIAL_TYPE__", getPrefixForTalvovanUrl()));
        url = addAuthTokenParamIfNeeded(url);
        return url;
    }

    /**
     * Editor page for adding or editing material in a channel; __MINITEL__ in the path is filled
     * by the caller.
     */
    public static String getUrlForAddEditMaterialInChannel() {
        String url = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_ADD_EDIT_MESSAGE_IN_CHANNEL,
                String.format("https://%s/__MINITEL__/news/create?auth_token=__AUTH_TOKEN__&material_id=__MATERIAL_ID__", getPrefixForTalvovanUrl()));
        url = addAuthTokenParamIfNeeded(url);
        // hide_left_side=1 is added after the auth token step, so it always follows whatever query
        // the token step produced.
        url = StringEx.addParamToUrl(url, "hide_left_side", "1");
        return url;
    }

    /**
     * Complaint endpoint, with area fixed to talvovan in the built-in template.
     */
    public static String getUrlForComplaint() {
        String url_for_complain = "https://"+(NClient.TEST_EXTERNAL?"adm.registry.example":"adm.registry.example")+"/registry/?module=complain&area=talvovan";
        url_for_complain = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_COMPLAIN, url_for_complain);
        url_for_complain = addAuthTokenParamIfNeeded(url_for_complain);
        return url_for_complain;
    }

    /**
     * Join or subscribe action for the entity in __MINITEL__, with join and subscribe values left
     * as placeholders.
     */
    public static String getUrlForJoinTalvovanEntity() {
        String url_for_join_talvovan_entity = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_JOIN_TALVOVAN_ENTITY,
                String.format("https://%s/feed/joinAction/__MINITEL__?join=__JOIN_VALUE__&subscribe=__SUBSCRIBE_VALUE__", getPrefixForTalvovanUrl()));
        url_for_join_talvovan_entity = addAuthTokenParamIfNeeded(url_for_join_talvovan_entity);
        return url_for_join_talvovan_entity;
    }

    /**
     * Lists join actions available for the entity in __MINITEL__.
     */
    public static String getUrlForTalvovanEntityJoinActions() {
        String url_for_talvovan_entity_join_actions = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_TALVOVAN_ENTITY_JOIN_ACTIONS,
                String.format("https://%s/feed/getJoinActions/__MINITEL__", getPrefixForTalvovanUrl()));
        url_for_talvovan_entity_join_actions = addAuthTokenParamIfNeeded(url_for_talvovan_entity_join_actions);
        return url_for_talvovan_entity_join_actions;
    }

    /**
     * Forum post endpoint; the template has no query, so the token is joined with "?".
     */
    public static String getUrlForTalvovanForumMessagePost() {
        String url_for_talvovan_forum_message_post = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_TALVOVAN_FORUM_MESSAGE_POST,
                String.format("https://%s/wall/post", getPrefixForTalvovanUrl()));
        url_for_talvovan_forum_message_post = addAuthTokenParamIfNeeded(url_for_talvovan_forum_message_post);
        return url_for_talvovan_forum_message_post;
    }

    /**
     * Forum comment endpoint, built the same way as the post endpoint.
     */
    public static String getUrlForTalvovanForumCommentPost() {
        String url_for_talvovan_forum_comment_post = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_TALVOVAN_FORUM_COMMENT_POST,
                String.format("https://%s/wall/comment", getPrefixForTalvovanUrl()));
        url_for_talvovan_forum_comment_post = addAuthTokenParamIfNeeded(url_for_talvovan_forum_comment_post);
        return url_for_talvovan_forum_comment_post;
    }

    /**
     * Forum message deletion endpoint, built the same way.
     */
    public static String getUrlForTalvovanForumMessageDelete() {
        String url_for_talvovan_forum_message_delete = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_TALVOVAN_FORUM_MESSAGE_DELETE,
                String.format("https://%s/wall/delete", getPrefixForTalvovanUrl()));
        url_for_talvovan_forum_message_delete = addAuthTokenParamIfNeeded(url_for_talvovan_forum_message_delete);
        return url_for_talvovan_forum_message_delete;
    }

    /**
     * Company creation page; like the other create pages, it gets the auth token first and then
     * hide_left_side=1.
     */
    public static String getUrlForCreateOrgInTalvovan() {
        String url_for_create_org_in_talvovan = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_CREATE_ORG_IN_TALVOVAN,
                String.format("https://%s/create/company", getPrefixForTalvovanUrl()));
        url_for_create_org_in_talvovan = addAuthTokenParamIfNeeded(url_for_create_org_in_talvovan);
        url_for_create_org_in_talvovan = StringEx.addParamToUrl(url_for_create_org_in_talvovan, "hide_left_side", "1");
        return url_for_create_org_in_talvovan;
    }

    /**
     * Channel creation page built the same way.
     */
    public static String getUrlForCreateCommunityInTalvovan() {
        String url_for_create_community_in_talvovan = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_CREATE_COMMUNITY_IN_TALVOVAN,
                String.format("https://%s/create/channel", getPrefixForTalvovanUrl()));
        url_for_create_community_in_talvovan = addAuthTokenParamIfNeeded(url_for_create_community_in_talvovan);
        url_for_create_community_in_talvovan = StringEx.addParamToUrl(url_for_create_community_in_talvovan, "hide_left_side", "1");
        return url_for_create_community_in_talvovan;
    }

    /**
     * Inner channel creation page built the same way.
     */
    public static String getUrlForCreateChannelInnerOrg() {
        String url_for_create_channel = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_CREATE_CHANNEL_INNER_ORG,
                String.format("https://%s/create/inner-channel", getPrefixForTalvovanUrl()));
        url_for_create_channel = addAuthTokenParamIfNeeded(url_for_create_channel);
        url_for_create_channel = StringEx.addParamToUrl(url_for_create_channel, "hide_left_side", "1");
        return url_for_create_channel;
    }

    /**
     * Feed creation page built the same way.
     */
    public static String getUrlForCreateNewChannel() {
        String url_for_create_channel = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_CREATE_NEW_CHANNEL,
                String.format("https://%s/feeds/create", getPrefixForTalvovanUrl()));
        url_for_create_channel = addAuthTokenParamIfNeeded(url_for_create_channel);
        url_for_create_channel = StringEx.addParamToUrl(url_for_create_channel, "hide_left_side", "1");
        return url_for_create_channel;
    }

    /**
     * JSON check of whether the user may view the channel in __CHANNEL_MINITEL__.
     */
    public static String getUrlForCheckViewRightsForFeed() {
        String url = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_CHECK_VIEW_RIGHTS_FOR_FEED,
                String.format("https://%s/user/can_view-ctl/?response_format=json&channel=__CHANNEL_MINITEL__", getPrefixForTalvovanUrl()));
        url = addAuthTokenParamIfNeeded(url);
        return url;
    }

    /**
     * Endpoint for changing notification state; the template has no query, so the token is joined
     * with "?".
     */
    public static String getUrlForChangeNotificationState(){
        String url = DB.getSystemElementTagValue("REALTY_URLS", TALVOVAN_URL_FOR_CHANGE_NOTIFICATION_STATE,
                String.format("https://%s/mitigate", getPrefixForTalvovanUrl()));
        url = addAuthTokenParamIfNeeded(url);
        return url;
    }
}
