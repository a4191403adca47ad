/*
 * Drives an application settings screen whose views are built elsewhere and handed over through
 * initViews, which stores them and runs init to style them, fill three spinners and attach
 * listeners; init then calls initOptions to restore stored values. Most user edits are written
 * back at once through GlobalOptionsController or MarketAppInfo, and saveAllOptions writes
 * everything again when the host calls doOnPause. doOnResume starts a background fetch of
 * edit-settings URLs for the current user and for an organisation or root element. The result
 * comes back as a handler message that the host must route to doHandleMessage, which stores the
 * URLs in a static map and enables the two edit links. Silent-mode bounds are kept as millisecond
 * values, edited through a TimePickerDialog, and pushed to ApplicationNotificationManager after
 * each load and save.
 */
package ru.talvovan.saharprom.controllers;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.ContactsMainMenuActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.WebAppUrlActivity;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.InnerOrgElement;
import ru.talvovan.saharprom.catalog.RootAppElement;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.EditSettingsInfoHelper;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ReminderDateTimePickDialog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ResourceHelper;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;

/**
 * Serves as the click listener for its links, checkboxes and silent-mode time labels, and as the
 * time-set callback of the pickers it opens. The host activity owns the views and forwards pause,
 * resume, activity results and handler messages to doOnPause, doOnResume, doOnActivityResult and
 * doHandleMessage.
 */
public class ApplicationSettingsRepresentationController implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
    private LinearLayout appSettingTotalLayout;

    private TextView appSettingsMyInformationCaption;
    private TextView appSettingsAppElementSettingsLinkCaption;
    private Spinner appSettingsStartPageSpinner;
    private TextView appSettingsStartPageCaption;
    /**
     * Holds fragment codes, not captions; the same list object backs startPageAdapter, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<String> startPageValues = new ArrayList<>();
    private ArrayAdapter<String> startPageAdapter = null;
    private LinearLayout appSettingsHomePageTotalLayout;
    private CheckBox appSettingsHomePageCheckBox;
    private TextView appSettingsHomePageCaption;
    /**
     * Holds MarketAppInfo home page option values; like startPageValues it is refilled in place
     * because homePageAdapter reads this very list.
     */
    private ArrayList<String> homePageValues = new ArrayList<>();
    private ArrayAdapter<String> homePageAdapter = null;
    private CheckBox appSettingsSilentModeCheckBox;
    private TextView appSettingsSilentModeCaption;
    private TextView appSettingsSilentModeTextAbout;
    private TextView appSettingsSilentModeTextBefore;
    private TextView appSettingsSilentModeStart;
    private TextView appSettingsSilentModeTextBetween;
    private TextView appSettingsSilentModeEnd;
    private TextView appSettingsStartTimeText;
    private Spinner appSettingsStartTimeSpinner;
    private ImageView appSettingsStartTimeSpinnerImg;
    private LinearLayout appSettingsAccountLayout;
    private LinearLayout appSettingsTechLayout;
    private ImageView appSettingsAccountImg;
    private ImageView appSettingsTechImg;
    private ImageView appSettingsAboutImg;
    private TextView appSettingsAccountText;
    private TextView appSettingsTechText;
    private TextView appSettingsAboutText;
    private ImageView appSettingsStartPageSpinnerImg;
    private LinearLayout appSettingsStartPageSpinnerLayout;
    private CheckBox appSettingsShowReportDialogCheckBox;
    private TextView appSettingsShowReportDialogText;
    private ScrollView sv;
    private Spinner appSettingsHomePageSpinner;
    private ImageView appSettingsHomePageSpinnerImg;
    private LinearLayout appSettingsHomePageSpinnerLayout;

    /**
     * Callbacks supplied by the host; any of them may be null, in which case the matching doOpen
     * method does nothing.
     */
    private DoOpenAboutActivityInterface doOpenAboutActivityInterface;
    private DoOpenTechInfoActivityInterface doOpenTechInfoActivityInterface;
    private DoOpenAccountActivityInterface doOpenAccountActivityInterface;


    /**
     * Only stores the activity and callbacks; no view is touched until initViews runs, so the
     * other methods need initViews to have been called first.
     */
    public ApplicationSettingsRepresentationController(
            BaseActivity parentBaseActivity,
            DoOpenAboutActivityInterface doOpenAboutActivityInterface,
            DoOpenTechInfoActivityInterface doOpenTechInfoActivityInterface,
            DoOpenAccountActivityInterface doOpenAccountActivityInterface
            ) {
        this.parentBaseActivity = parentBaseActivity;
        this.doOpenAboutActivityInterface = doOpenAboutActivityInterface;
        this.doOpenTechInfoActivityInterface = doOpenTechInfoActivityInterface;
        this.doOpenAccountActivityInterface = doOpenAccountActivityInterface;
    }


    /**
     * Restores stored values into the views. It must run after init has attached the adapters,
     * because the spinner selections index into their lists. Each view is null-checked here, so
     * rows missing from a layout are skipped.
     */
    private void initOptions() {
        if (appSettingsSilentModeCheckBox != null) {
            // The silent mode flag defaults to false; the checkbox click saves through onClick
            // right away.
            appSettingsSilentModeCheckBox.setChecked(GlobalOptionsController.getOptionBooleanValue(APPLICATION_SETTINGS_PREFS_NAME, "silent_mode", false, true));
            appSettingsSilentModeCheckBox.setOnClickListener(this);
        }

        // The report dialog flag lives in BaseActivity's section and defaults to true. This
        // checkbox gets no click listener, so its state is stored only through saveAllOptions on
        // pause.
        if (appSettingsShowReportDialogCheckBox != null)
            appSettingsShowReportDialogCheckBox.setChecked(GlobalOptionsController.getOptionBooleanValue(BaseActivity.REPORT_DIALOG_INI_SECTION, BaseActivity.REPORT_DIALOG_INI_SHOW, true, false));

        if (startPageValues != null && appSettingsStartPageSpinner != null) {
            String firstFragCode = GlobalOptionsController.getOptionStringValue(APPLICATION_SETTINGS_PREFS_NAME, "ini_contacts_main_menu_start_tab_name", "contacts_fragment_code", true);
            // теперь в firstFragCode значение действующее, для которого есть фрагмент и для которого можно получить заголовок
            firstFragCode = ContactsMainMenuActivity.getStartFragmentCode(firstFragCode);
            // getStartFragmentCode has already mapped the stored code to one with a fragment. If
            // that code is still absent from startPageValues, the first entry is selected; unlike
            // reloadStartPageValues, nothing is saved here.
            int cbIndex = startPageValues.indexOf(firstFragCode);
            if (cbIndex < 0) {
                cbIndex = 0;
            }
            appSettingsStartPageSpinner.setSelection(cbIndex);
        }

        // The stored strings hold values produced by RVS.showTimeToUnix and are turned back with
        // RVS.unixTimeToShowTime. When the key is absent, the empty default goes to
        // StringEx.strToLong together with a fallback built from today's 23:00
        // (DEF_SILENT_MODE_START_HOUR and MINUTE) through the same showTimeToUnix conversion used
        // when saving; the end bound does the same with 08:00.
        silentModeStartInMillis = RVS.unixTimeToShowTime(StringEx.strToLong(GlobalOptionsController.getOptionStringValue(APPLICATION_SETTINGS_PREFS_NAME, "silent_mode_start", "", true), RVS.showTimeToUnix(getTimeFromHoursAndMinutes(DEF_SILENT_MODE_START_HOUR, DEF_SILENT_MODE_START_MINUTE))));
        silentModeEndInMillis = RVS.unixTimeToShowTime(StringEx.strToLong(GlobalOptionsController.getOptionStringValue(APPLICATION_SETTINGS_PREFS_NAME, "silent_mode_end",   "", true), RVS.showTimeToUnix(getTimeFromHoursAndMinutes(DEF_SILENT_MODE_END_HOUR,   DEF_SILENT_MODE_END_MINUTE))));

        // Labels show only the clock part in HH:mm, so the date inside the millisecond value is
        // not visible to the user.
        if (appSettingsSilentModeStart != null)
            appSettingsSilentModeStart.setText(getTimeFromMillis(silentModeStartInMillis));

        if (appSettingsSilentModeEnd != null)
            appSettingsSilentModeEnd.setText(getTimeFromMillis(silentModeEndInMillis));

        // Listeners are attached after the labels are filled; a click opens a picker preset from
        // the current bound.
        if (appSettingsSilentModeStart != null)
            appSettingsSilentModeStart.setOnClickListener(this);
        if (appSettingsSilentModeEnd != null)
            appSettingsSilentModeEnd.setOnClickListener(this);

        if (appSettingsSilentModeCheckBox != null) {
            // Pushes the restored period to the notification manager immediately, so the stored
            // silence settings apply from screen load even if the user changes nothing.
            ApplicationNotificationManager.getInstance().setSilentTimePeriond(appSettingsSilentModeCheckBox.isChecked(), silentModeStartInMillis, silentModeEndInMillis);
        }

        if (appSettingsStartTimeSpinner != null) {
            // The reminder start is stored as two separate ints, defaulting to 09:00 through
            // DEF_REMIND_NEXT_DAY_START_HOUR and MINUTE.
            int storedReminderStartHour = GlobalOptionsController.getOptionIntValue(APPLICATION_SETTINGS_PREFS_NAME, "reminder_start_hour", DEF_REMIND_NEXT_DAY_START_HOUR, true);
            int storedReminderStartMinute = GlobalOptionsController.getOptionIntValue(APPLICATION_SETTINGS_PREFS_NAME, "reminder_start_minute", DEF_REMIND_NEXT_DAY_START_MINUTE, true);
            // The spinner built in init has 48 half-hour entries in which "09:00" sits at position
            // 18. A negative index from the helper leaves the spinner's current selection
            // untouched.
            int reminderStartTimeSelIndex = ReminderDateTimePickDialog.getSelIndexFromHourAndMinute(storedReminderStartHour, storedReminderStartMinute);
            // Any exception from setSelection is swallowed, leaving the previous selection in
            // place.
            try {
                if (reminderStartTimeSelIndex >= 0)
                    appSettingsStartTimeSpinner.setSelection(reminderStartTimeSelIndex);
            } catch (Exception e) {
            }
        }

        // Refreshes the home page list, the checkbox and the spinner selection from MarketAppInfo.
        reloadHomePageValues();

        // This runs after init has set the same layout's visibility from homePageOptionEnabled, so
        // the home page block ends up GONE after each initOptions call.
        if (appSettingsHomePageTotalLayout != null) {
            appSettingsHomePageTotalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Section name under which this controller's options are stored through
     * GlobalOptionsController; other classes read it through this public constant.
     */
    public static final String APPLICATION_SETTINGS_PREFS_NAME = "App_Settings_Prefs_File";
    /**
     * Default silent period runs from 23:00 to 08:00, crossing midnight.
     */
    public static final int DEF_SILENT_MODE_START_HOUR = 23;
    public static final int DEF_SILENT_MODE_START_MINUTE = 0;
    public static final int DEF_SILENT_MODE_END_HOUR = 8;
    public static final int DEF_SILENT_MODE_END_MINUTE = 0;

    /**
     * Default start time for next-day reminders, 09:00.
     */
    public static final int DEF_REMIND_NEXT_DAY_START_HOUR = 9;
    public static final int DEF_REMIND_NEXT_DAY_START_MINUTE = 0;


    /**
     * Silent-mode bounds as millisecond timestamps whose date part is the day they were created.
     * Only hour and minute are displayed and edited; both go through RVS.showTimeToUnix when
     * saved.
     */
    private long silentModeStartInMillis;
    private long silentModeEndInMillis;

    /**
     * Set by onClick just before a picker is shown and read by onTimeSet to decide which bound the
     * chosen time replaces; one flag serves both dialogs.
     */
    private boolean isStart;
    /**
     * Used as the Context for intents, dialogs, toasts, adapters and dp-to-pixel conversions.
     */
    private BaseActivity parentBaseActivity;


    /**
     * Plain pair of a 24-hour clock hour (0 to 23) and minute (0 to 59) read from a Calendar.
     */
    private static class HourAndMinute {
        int hour;
        int minute;
    }

    /**
     * Formats in 24-hour HH:mm in the default time zone: a timestamp at 8:05 in the morning gives
     * "08:05" and one at 11 pm gives "23:00". A new formatter is created on each call.
     */
    public static String getTimeFromMillis(long millis) {
        SimpleDateFormat sdfHHMM = new SimpleDateFormat("HH:mm");
        Date date = new Date(millis);
        return sdfHHMM.format(date);
    }

    /**
     * Reads HOUR_OF_DAY, so 11 pm yields 23 rather than 11, which matches the is24HourView flag
     * passed to the TimePickerDialog.
     */
    public static HourAndMinute getHourAndMinuteFromMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        HourAndMinute res = new HourAndMinute();
        res.hour = calendar.get(Calendar.HOUR_OF_DAY);
        res.minute = calendar.get(Calendar.MINUTE);
        return res;
    }

    /**
     * Starts from the current moment and overwrites only hour, minute, second and millisecond, so
     * the result carries today's date. For example (8, 0) and (23, 0) give 08:00 and 23:00 today,
     * and the 08:00 value is normally 15 hours (54,000,000 ms) smaller than the 23:00 one.
     */
    public static long getTimeFromHoursAndMinutes(final int hour, final int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Minutes since midnight: 23:30 gives 23 * 60 + 30 = 1410, and 08:00 gives 480.
     */
    public static int getTimeInMinutesFromMillis(long millis) {
        HourAndMinute hm = getHourAndMinuteFromMillis(millis);
        return hm.hour * 60 + hm.minute;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.appSettingsMyInformationCaption:
            case R.id.appSettingsAppElementSettingsLinkCaption:
                // Both edit links share this branch. The clicked id picks either the current
                // user's element or getEditSettingsElement, and the URL source is the view's tag,
                // which init and reinitEditSettingsUI set to the fetched edit URL or to null.
                boolean isUser = view.getId() == R.id.appSettingsMyInformationCaption;
                View v = isUser ? appSettingsMyInformationCaption : appSettingsAppElementSettingsLinkCaption;
                if (v != null) {

                    String tag = (String)v.getTag();
                    // EditSettingsInfoHelper derives the final URL from the tag; an empty result
                    // goes to the warning and toast branch instead of opening a page.
                    String url = EditSettingsInfoHelper.getUrlForEditSettings(tag);
                    Element chooseElement = isUser ? NClient.currentUserElement() : getEditSettingsElement();
                    if (!StringEx.isStringEmpty(url)) {
                        // The web page opens in WebAppUrlActivity with the title "Настройки", no
                        // token, errors not shown as dialogs, and an arrow for back.
                        Intent intent = new Intent(parentBaseActivity, WebAppUrlActivity.class);
                        BundleIntentUtils.putParamToIntent(intent, "web_app_title_param", "Настройки");
                        BundleIntentUtils.putParamToIntent(intent, "web_app_start_url_param", url);
                        BundleIntentUtils.putParamToIntent(intent, "web_app_tag_for_log_param", "WEBEDITSETTINGS");
                        BundleIntentUtils.putParamToIntent(intent, "web_app_own_urls_param", "");
                        BundleIntentUtils.putParamToIntent(intent, "web_app_need_token_param", false);
                        BundleIntentUtils.putParamToIntent(intent, "web_app_show_error_as_dialog_param", false);

                        BundleIntentUtils.putParamToIntent(intent, "web_app_back_is_arrow_param", "true");

                        // With an element, its category id and id are passed as "catId:id"
                        // (category 3 and id 17 give "3:17"), plus two true flags for captions and
                        // status.
                        if (chooseElement != null) {
                            BundleIntentUtils.putParamToIntent(intent, "web_app_element_ids_param", String.format("%d:%d", chooseElement.getCatId(), chooseElement.getId()));
                            BundleIntentUtils.putParamToIntent(intent, "web_app_element_captions_like_in_activity", true);
                            BundleIntentUtils.putParamToIntent(intent, "web_app_element_status_like_in_activity", true);
                        }

                        // Launching goes through BaseActivity.safeStartIntent with a tag that
                        // identifies this call site.
                        BaseActivity.safeStartIntent(parentBaseActivity, intent, "asrc:edit_settings");
                    } else {
                        RVSLog.logWarning("ASRC", String.format("click on %s - no url!", isUser ? "userSettings" : "elementSettings"));
                        // The toast is shown only while the parent activity is still valid; the
                        // warning is logged either way.
                        if (BaseActivity.isActivityValid(parentBaseActivity)) {
                            Toast toast = Toast.makeText(parentBaseActivity, "Нет ссылки на редактирование настроек", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
                break;

            // A checkbox click saves the whole silent-mode block at once, not just the flag.
            case R.id.appSettingSilentModeCheckBox:
                saveSilentModeSetting();
                break;

            // Opens a 24-hour TimePickerDialog preset from the current start bound. isStart must
            // be set before show(), because onTimeSet reads it when the user confirms.
            case R.id.appSettingsSilentModeStart:
                isStart = true;
                HourAndMinute hnMFromMillis = getHourAndMinuteFromMillis(silentModeStartInMillis);
                TimePickerDialog timePicker = new TimePickerDialog(parentBaseActivity, android.R.style.Theme_Holo_Light_Panel, this, hnMFromMillis.hour, hnMFromMillis.minute, true);
                timePicker.show();
                break;

            // Same as the start label but for the end bound, with isStart cleared so onTimeSet
            // updates silentModeEndInMillis.
            case R.id.appSettingsSilentModeEnd:
                isStart = false;
                hnMFromMillis = getHourAndMinuteFromMillis(silentModeEndInMillis);
                timePicker = new TimePickerDialog(parentBaseActivity, android.R.style.Theme_Holo_Light_Panel, this, hnMFromMillis.hour, hnMFromMillis.minute, true);
                timePicker.show();
                break;

            // Checkbox clicks save the home page option immediately; clicks on the caption are
            // routed here through performClick.
            case R.id.appSettingsHomePageCheckBox:
                saveHomePageSetting();
                break;

            // The text and the image of each row lead to the same callback. init hides the tech
            // and account rows and sets listeners only on the account and about views.
            case R.id.appSettingsTechText:
            case R.id.appSettingsTechImg:
                doOpenTechInfoActivity();
                break;

            case R.id.appSettingsAccountText:
            case R.id.appSettingsAccountImg:
                doOpenAccountActivity();
                break;

            case R.id.appSettingsAboutText:
            case R.id.appSettingsAboutImg:
                doOpenAboutActivity();
                break;
        }
    }

    /**
     * Builds the chosen bound from the picked hour and minute with today's date, updates its label
     * and saves at once. A picked 22:30 with isStart true replaces silentModeStartInMillis and is
     * stored without waiting for pause.
     */
    public void onTimeSet(TimePicker view, final int hourOfDay, final int minute) {
        long newMillis;
        if (isStart) {
            newMillis = getTimeFromHoursAndMinutes(hourOfDay, minute);
            silentModeStartInMillis = newMillis;
            appSettingsSilentModeStart.setText(getTimeFromMillis(newMillis));
        } else {
            newMillis =  getTimeFromHoursAndMinutes(hourOfDay, minute);
            silentModeEndInMillis = newMillis;
            appSettingsSilentModeEnd.setText(getTimeFromMillis(newMillis));
        }

        saveSilentModeSetting();
    }

    /**
     * Returns true when data is null, or when request 10 came back with RESULT_OK and
     * chosen_item_fragment equal to "base_activity_app_settings". Any other result returns false,
     * including a cancelled one or a different base_activity_ suffix.
     */
    public boolean doOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null)
            return true;

        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            String selectedTag = BundleIntentUtils.getParamFromIntent(data, "chosen_item_fragment", "");
            // replace removes every occurrence of the prefix, and the remainder must equal
            // "app_settings" exactly.
            if (selectedTag.startsWith("base_activity_")) {
                if (selectedTag.replace("base_activity_", "").equals("app_settings")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pause is the point where every option is written again, including the report dialog flag,
     * which has no save of its own elsewhere.
     */
    public void doOnPause() {
        saveAllOptions();
    }

    /**
     * Each resume may start a new fetch of the edit URLs; checkEditLinks skips it while one is
     * still running.
     */
    public void doOnResume() {
        checkEditLinks();
    }

    /**
     * Delegates to the host callback; with no callback set, the click has no effect.
     */
    public void doOpenAboutActivity() {
        if (doOpenAboutActivityInterface != null)
            doOpenAboutActivityInterface.doOpenAboutActivity();
    }

    public void doOpenTechInfoActivity() {
        if (doOpenTechInfoActivityInterface != null)
            doOpenTechInfoActivityInterface.doOpenTechInfoActivity();
    }

    public void doOpenAccountActivity() {
        if (doOpenAccountActivityInterface != null)
            doOpenAccountActivityInterface.doOpenAccountActivity();
    }


    /**
     * Shared by all controller instances, so URLs fetched by an earlier screen are already there
     * when init runs. It is replaced as a whole in doHandleMessage. A null value means fetching
     * that element's URL failed, and lookups depend on Element's equals and hashCode.
     */
    private static HashMap<Element, String> elementEditSettingUrls = new HashMap<>();

    /**
     * Fetches edit-settings URLs for up to two elements off the main thread into its own map, then
     * hands that map over by posting RM_EDIT_LINKS_GET_INFO_COMPLETE through RVSHandler, so
     * results reach the views only through doHandleMessage.
     */
    public static class GetEditLinksInfoAsyncTask extends AsyncTaskWithValidate<Void, Integer, Void> {
        private Element userElement;
        private Element orgElement;
        private HashMap<Element, String> editUrlsForElements;

        public GetEditLinksInfoAsyncTask(final Element userElement, final Element orgElement) {
            this.userElement = userElement;
            this.orgElement = orgElement;
            this.editUrlsForElements = new HashMap<>();
        }

        /**
         * Returns the settings_href of a successful JSON reply, or null otherwise: null element,
         * empty request URL, non-200 status, empty body, missing or non-"true" result, empty href,
         * or IOException. Each failure is logged with the request URL and, where available, the
         * body or response headers.
         */
        private String getEditUrlForElement(Element chooseElement) {
            if (chooseElement == null)
                return null;

            String url = "";
            String res = null;
            String edit_url = "";
            String json = "";
            try {
                // The request URL is built by the helper from the element; an empty one means
                // there is nothing to ask, so no connection is opened.
                url = EditSettingsInfoHelper.prepareUrlForGetEditSettingsInfo(chooseElement);
                if (StringEx.isStringEmpty(url)) {
                    return null;
                }

                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                // Adds the app's user agent and disables caches, so each fetch asks the server
                // afresh.
                UrlConnectionUtils.addUserAgentToUrlConnection(con);
                con.setRequestMethod("GET");
                con.setUseCaches(false);

                // getResponseCode performs the request; network failures surface as IOException
                // and land in the catch block.
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    json = StringEx.readStream(con.getInputStream());
                    if (json.length() == 0) {
                        RVSLog.logError("ASRC", String.format("error getting edit setting info empty response, url=%s", url));
                        RVSLog.logHeaders(con);
                    } else {
                        // The body is parsed into a flat string map, and "result" is compared with
                        // the literal "true", so "True" or "1" counts as a refusal and is logged
                        // as a warning.
                        HashMap<String, String> map = EditSettingsInfoHelper.parseResponse(json);
                        String result = map.get("result");
                        if (result == null || result.length() == 0) {
                            RVSLog.logError("OUIF", String.format("error getting edit setting info - url=%s wrong json=%s", url, json));
                        } else {
                            if (!result.equals("true")) {
                                RVSLog.logWarning("ASRC", String.format("getting edit setting info result=false - url=%s json=%s", url, json));
                            } else {
                                edit_url = map.get("settings_href");
                                if (!StringEx.isStringEmpty(edit_url)) {
                                    res = edit_url;
                                    RVSLog.logInfo("ASRC", String.format("edit_url=%s - get_url=%s json=%s", StringEx.strDef(edit_url, "(empty)"), url, json));
                                } else {
                                    RVSLog.logError("ASRC", String.format("getting edit setting info no href - url=%s json=%s", url, json));
                                }
                            }
                        }
                    }
                } else {
                    RVSLog.logError("ASRC", String.format("error getting edit setting info response_code=%s url=%s", responseCode, url));
                    RVSLog.logHeaders(con);
                }
            } catch (IOException e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("ASRC", String.format("exception getting edit setting info url=%s", StringEx.strDef(url, "null")), e);
            }

            return res;
        }

        /**
         * Runs on a worker thread and makes the two requests one after the other. Each non-null
         * element gets an entry even when its URL is null, which lets reinitEditSettingsUI disable
         * that link.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            if (userElement != null)
                editUrlsForElements.put(userElement, getEditUrlForElement(userElement));

            if (orgElement != null)
                editUrlsForElements.put(orgElement, getEditUrlForElement(orgElement));

            return null;
        }

        /**
         * Runs on the main thread and posts the map, never null since the constructor creates it,
         * as the message object.
         */
        @Override
        protected void onPostExecute(final Void v) {
            RVSHandler.post(RVSHandler.RM_EDIT_LINKS_GET_INFO_COMPLETE, 0, 0, editUrlsForElements);
        }
    }

    /**
     * Non-null while a fetch is in flight. It is cleared only when doHandleMessage receives the
     * task's result, which stops checkEditLinks from starting a second fetch on repeated resumes.
     */
    private GetEditLinksInfoAsyncTask getEditLinksInfoAsyncTask = null;

    /**
     * Starts one fetch at a time; exceptions from creating or executing the task are logged rather
     * than thrown into the activity's resume.
     */
    private void checkEditLinks() {
        try {
            // если задача еще работает, то выходим
            if (getEditLinksInfoAsyncTask != null)
                return;

            // The elements are chosen at start time: NClient's current user, and the organisation
            // or root element from getEditSettingsElement.
            getEditLinksInfoAsyncTask = new GetEditLinksInfoAsyncTask(NClient.currentUserElement(), getEditSettingsElement());
            getEditLinksInfoAsyncTask.execute();

        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("ASRC", "checkEditLinks except", e);
        }
    }

    /**
     * Builds the element link caption from "Настройки". If getName0ForElement reports a
     * non-default name X for an element with a view name, the caption is "Настройки X".
     */
    private String getCaptionForEditElementLink(final Element chooseElement) {
        StringBuilder sb = new StringBuilder("Настройки");

        boolean isDefaultName = true;

        if (chooseElement != null && !StringEx.isStringEmpty(chooseElement.getViewName())) {
            EntityNamesGenerator.EntityNameInfo eni = EntityNamesGenerator.getName0ForElement(chooseElement);
            isDefaultName = eni.isDefaultName;
            if (!isDefaultName) {
                sb.append(" ");
                sb.append(eni.entityName);
            }
        }

        // Without a specific name, the suffix follows the app kind: organisation kinds give
        // "Настройки организации", community kinds "Настройки сообщества", and any other kind
        // leaves plain "Настройки".
        if (isDefaultName) {
            if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isOuterOrgApp())
                sb.append(" организации");
            else if (MarketAppInfo.isInnerComApp() || MarketAppInfo.isOuterComApp())
                sb.append(" сообщества");
        }

        return sb.toString();
    }

    /**
     * Apps of the RVSCenterOneOrg kind edit their inner organisation element; all others use the
     * root application element.
     */
    private Element getEditSettingsElement() {
        if (MarketAppInfo.isRVSCenterOneOrg())
            return InnerOrgElement.getInnerOrgElement();
        return RootAppElement.getRootAppElement();
    }

    /**
     * Reapplies the fetched URLs to both links: the tag carries the URL that onClick later reads,
     * and the enabled state switches the colour through the list from getColorStateListForLinks.
     */
    private void reinitEditSettingsUI() {
        String userEditUrl = null;
        // Each lookup is wrapped so that any exception leaves its URL null, which disables the
        // link.
        try { userEditUrl = elementEditSettingUrls.get(NClient.currentUserElement());
        } catch (Exception e) {}
        Element chooseElement = getEditSettingsElement();
        String elementEditUrl = null;
        try { elementEditUrl = elementEditSettingUrls.get(chooseElement);
            } catch (Exception e) {}

        if (appSettingsMyInformationCaption != null) {
            appSettingsMyInformationCaption.setTag(userEditUrl);
            appSettingsMyInformationCaption.setEnabled(!StringEx.isStringEmpty(userEditUrl));
        }

        // Only a visible element link is updated. init makes it visible only in one-org or
        // root-element apps, so a hidden link keeps its state.
        if (appSettingsAppElementSettingsLinkCaption != null && appSettingsAppElementSettingsLinkCaption.getVisibility() == View.VISIBLE) {
            appSettingsAppElementSettingsLinkCaption.setTag(elementEditUrl);
            appSettingsAppElementSettingsLinkCaption.setEnabled(!StringEx.isStringEmpty(elementEditUrl));

            // The caption is rebuilt because a catalog change may have changed the element's name
            // or default-name status.
            SpannableString spannableElementString = new SpannableString(getCaptionForEditElementLink(chooseElement));
            spannableElementString.setSpan(new UnderlineSpan(), 0, spannableElementString.length(), 0);
            appSettingsAppElementSettingsLinkCaption.setText(spannableElementString);
        }
    }

    /**
     * The host must pass its handler messages here. Returns true only for the edit-links result; a
     * catalog change is handled but returns false, as do unrelated messages, so the host can
     * process them further.
     */
    public boolean doHandleMessage(Message message) {

        switch (message.what) {

            // результат GetEditLinksInfoAsyncTask
            case RVSHandler.RM_EDIT_LINKS_GET_INFO_COMPLETE:
                if (message.obj != null) {
                    // Unchecked cast: the object comes from GetEditLinksInfoAsyncTask. Clearing
                    // the task field here is what allows the next checkEditLinks call to start a
                    // fetch.
                    elementEditSettingUrls = (HashMap<Element, String>) message.obj;
                    reinitEditSettingsUI();
                    getEditLinksInfoAsyncTask = null;
                }
                return true;

            case RVSHandler.RM_CATALOG_CHANGED:
                if (message.obj != null) {
                    // The changed object is matched against the home-page settings element and
                    // then the default application; either match rebuilds the home page list. The
                    // edit links are refreshed on every catalog change, since element names feed
                    // their captions.
                    if (Element.equalOrContains(message.obj, MarketAppInfo.applicationHomePageSettings)) {
                        reloadHomePageValues();
                    } else if (Element.equalOrContains(message.obj, MarketAppInfo.getDefaultApplication())) {
                        reloadHomePageValues();
                    }
                }
                reinitEditSettingsUI();
                break;
        }
        return false;
    }

    /// интерфейсы и классы

    public interface DoOpenAboutActivityInterface {
        /**
         * Implemented by the host to open the about screen; called when the about text or image is
         * clicked.
         */
        void doOpenAboutActivity();
    }

    /**
     * Implemented by the host to open the technical information screen; init hides the tech row
     * and attaches no listener to it.
     */
    public interface DoOpenTechInfoActivityInterface {
        void doOpenTechInfoActivity();
    }

    /**
     * Implemented by the host to open the account screen; the account views get listeners in init
     * but start hidden.
     */
    public interface DoOpenAccountActivityInterface {
        void doOpenAccountActivity();
    }


    /**
     * Entry point after construction: stores every view and runs init. Views that init
     * dereferences directly must be non-null; the silent-mode checkbox, the report-dialog
     * checkbox, the start-time text, the start-time spinner and its image are null-checked.
     */
    public void initViews(
                          LinearLayout v_appSettingsTotalLayout,
                          TextView v_appSettingsMyInformationCaption,
                          TextView v_appSettingsAppElementSettingsLinkCaption,
                          Spinner v_appSettingsStartPageSpinner,
                          TextView v_appSettingsStartPageCaption,

                          LinearLayout v_appSettingsHomePageTotalLayout,
                          CheckBox v_appSettingsHomePageCheckBox,
                          TextView v_appSettingsHomePageCaption,
                            CheckBox v_appSettingsSilentModeCheckBox,
                          TextView v_appSettingsSilentModeCaption,
                          TextView v_appSettingsSilentModeTextAbout,
                          TextView v_appSettingsSilentModeTextBefore,
                          TextView v_appSettingsSilentModeStart,
                          TextView v_appSettingsSilentModeTextBetween,
                          TextView v_appSettingsSilentModeEnd,
                          TextView v_appSettingsStartTimeText,
                          Spinner v_appSettingsStartTimeSpinner,
                          ImageView v_appSettingsStartTimeSpinnerImg,
                          LinearLayout v_appSettingsAccountLayout,
                          LinearLayout v_appSettingsTechLayout,
                          ImageView v_appSettingsAccountImg,
                          ImageView v_appSettingsTechImg,
                          ImageView v_appSettingsAboutImg,
                          TextView v_appSettingsAccountText,
                          TextView v_appSettingsTechText,
                          TextView v_appSettingsAboutText,
                          ImageView v_appSettingsStartPageSpinnerImg,
                          LinearLayout v_appSettingsStartPageSpinnerLayout,
                          CheckBox v_appSettingsShowReportDialogCheckBox,
                          TextView v_appSettingsShowReportDialogText,
                          ScrollView sv,
                          Spinner v_appSettingsHomePageSpinner,
                          ImageView v_appSettingsHomePageSpinnerImg,
                          LinearLayout v_appSettingsHomePageSpinnerLayout
                          ) {

        this.appSettingTotalLayout = v_appSettingsTotalLayout;
        this.appSettingsMyInformationCaption = v_appSettingsMyInformationCaption;
        this.appSettingsAppElementSettingsLinkCaption = v_appSettingsAppElementSettingsLinkCaption;
        this.appSettingsStartPageSpinner = v_appSettingsStartPageSpinner;
        this.appSettingsStartPageCaption = v_appSettingsStartPageCaption;

        this.appSettingsHomePageTotalLayout = v_appSettingsHomePageTotalLayout;
        this.appSettingsHomePageCheckBox = v_appSettingsHomePageCheckBox;
        this.appSettingsHomePageCaption = v_appSettingsHomePageCaption;
        this.appSettingsSilentModeCheckBox = v_appSettingsSilentModeCheckBox;
        this.appSettingsSilentModeCaption = v_appSettingsSilentModeCaption;
        this.appSettingsSilentModeTextAbout = v_appSettingsSilentModeTextAbout;
        this.appSettingsSilentModeTextBefore = v_appSettingsSilentModeTextBefore;
        this.appSettingsSilentModeStart = v_appSettingsSilentModeStart;
        this.appSettingsSilentModeTextBetween = v_appSettingsSilentModeTextBetween;
        this.appSettingsSilentModeEnd = v_appSettingsSilentModeEnd;
        this.appSettingsStartTimeText = v_appSettingsStartTimeText;
        this.appSettingsStartTimeSpinner = v_appSettingsStartTimeSpinner;
        this.appSettingsStartTimeSpinnerImg = v_appSettingsStartTimeSpinnerImg;
        this.appSettingsAccountLayout = v_appSettingsAccountLayout;
        this.appSettingsTechLayout = v_appSettingsTechLayout;
        this.appSettingsAccountImg = v_appSettingsAccountImg;
        this.appSettingsTechImg = v_appSettingsTechImg;
        this.appSettingsAboutImg = v_appSettingsAboutImg;
        this.appSettingsAccountText = v_appSettingsAccountText;
        this.appSettingsTechText = v_appSettingsTechText;
        this.appSettingsAboutText = v_appSettingsAboutText;
        this.appSettingsStartPageSpinnerImg = v_appSettingsStartPageSpinnerImg;
        this.appSettingsStartPageSpinnerLayout = v_appSettingsStartPageSpinnerLayout;
        this.appSettingsShowReportDialogCheckBox = v_appSettingsShowReportDialogCheckBox;
        this.appSettingsShowReportDialogText = v_appSettingsShowReportDialogText;
        this.sv = sv;
        this.appSettingsHomePageSpinner = v_appSettingsHomePageSpinner;
        this.appSettingsHomePageSpinnerImg = v_appSettingsHomePageSpinnerImg;
        this.appSettingsHomePageSpinnerLayout = v_appSettingsHomePageSpinnerLayout;

        init();
    }

    /**
     * Enabled links use the main menu text colour and disabled ones grey #808080, so setEnabled,
     * driven by whether an edit URL exists, is what greys out a link.
     */
    private ColorStateList getColorStateListForLinks() {
        ColorStateList csl = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}},
                new int[]{
                        ResImages.safeGetColorFromResById(null, R.color.colorMainMenuItemText),
                        Color.parseColor("#808080")
                }
        );

        return csl;
    }

    /**
     * One-time setup that run by initViews once every field is filled; it ends with initOptions,
     * so stored values are applied only after adapters and listeners exist.
     */
    private void init() {

        // The account and tech rows start hidden; the tech text still gets its font size here.
        this.appSettingsAccountLayout.setVisibility(View.GONE);
        this.appSettingsAccountImg.setVisibility(View.GONE);
        this.appSettingsAccountText.setVisibility(View.GONE);
        this.appSettingsTechLayout.setVisibility(View.GONE);
        this.appSettingsTechImg.setVisibility(View.GONE);
        this.appSettingsTechText.setVisibility(View.GONE);
        FontController.setTextSizeToViewMedium(appSettingsTechText); // размер текста

        ColorStateList csl = getColorStateListForLinks();

        {
            // "Мои настройки" is underlined to look like a link. Its enabled state comes from the
            // static map, so a URL fetched by an earlier screen enables it before the next fetch
            // finishes.
            this.appSettingsMyInformationCaption.setOnClickListener(this);
            FontController.setTextSizeToViewMedium(appSettingsMyInformationCaption); // размер текста

            SpannableString spannableString = new SpannableString("Мои настройки");
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            appSettingsMyInformationCaption.setText(spannableString);

            String userEditUrl = elementEditSettingUrls.get(NClient.currentUserElement());
            appSettingsMyInformationCaption.setTag(userEditUrl);
            appSettingsMyInformationCaption.setEnabled(!StringEx.isStringEmpty(userEditUrl));
            appSettingsMyInformationCaption.setSingleLine(true);
            appSettingsMyInformationCaption.setEllipsize(TextUtils.TruncateAt.END);
            appSettingsMyInformationCaption.setTextColor(csl);
        }

        {
            this.appSettingsAppElementSettingsLinkCaption.setOnClickListener(this);
            FontController.setTextSizeToViewMedium(appSettingsAppElementSettingsLinkCaption); // размер текста

            appSettingsAppElementSettingsLinkCaption.setSingleLine(true);
            appSettingsAppElementSettingsLinkCaption.setEllipsize(TextUtils.TruncateAt.END);
            appSettingsAppElementSettingsLinkCaption.setTextColor(csl);

            // The element link is shown only in one-org or root-element apps. If
            // getEditSettingsElement returns null there, the link's visibility is left as the
            // layout defines it.
            if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isAppWithRootElement()) {
                Element chooseElement = getEditSettingsElement();
                if (chooseElement != null) {
                    String elementEditUrl = elementEditSettingUrls.get(chooseElement);
                    appSettingsAppElementSettingsLinkCaption.setTag(elementEditUrl);
                    appSettingsAppElementSettingsLinkCaption.setEnabled(!StringEx.isStringEmpty(elementEditUrl));

                    SpannableString spannableElementString = new SpannableString(getCaptionForEditElementLink(chooseElement));
                    spannableElementString.setSpan(new UnderlineSpan(), 0, spannableElementString.length(), 0);
                    appSettingsAppElementSettingsLinkCaption.setText(spannableElementString);

                    appSettingsAppElementSettingsLinkCaption.setVisibility(View.VISIBLE);
                }
            } else {
                appSettingsAppElementSettingsLinkCaption.setVisibility(View.GONE);
            }
        }

        appSettingsAccountImg.setOnClickListener(this);
        appSettingsAboutImg.setOnClickListener(this);

        appSettingsAccountText.setOnClickListener(this);
        FontController.setTextSizeToViewMedium(appSettingsAccountText);

        appSettingsAboutText.setOnClickListener(this);
        FontController.setTextSizeToViewMedium(appSettingsAboutText); // размер текста

        // Branded apps try to show their own icon in the about row; imgIsOk records whether that
        // worked.
        boolean imgIsOk = false;
        if (MarketAppInfo.isBrandedApp()) {
            try {
                final float mDpBrandedIconSize = 24f;       // размер иконки лаунчера

                int mPxBrandedIconSize = FontController.getPixelsFromDP(mDpBrandedIconSize, parentBaseActivity);
                Drawable drawable = null;
                // A ready-made branded drawable is preferred. Otherwise the original icon is
                // converted to a bitmap and centred in a 24 dp square without borders.
                if (ResourceHelper.getResourceIdentifierFromDrawable(parentBaseActivity, "vmg_branded_application_icon") > 0) {
                    drawable = ResImages.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
                } else if (ResourceHelper.getResourceIdentifierFromDrawable(parentBaseActivity, "branded_application_icon_original") > 0) {
                    Bitmap bmp = ResImages.getBitmapFromDrawable(ResImages.getDrawable("@drawable;branded_application_icon_original"), "branded_application_icon_original", false);
                    bmp = ResImages.getBitmapCenteredInSizeWithoutBorders(bmp, mPxBrandedIconSize, mPxBrandedIconSize);

                    if (bmp != null) {
                        drawable = new BitmapDrawable(ResImages.getResources(), bmp);
                    }
                }

                if (drawable != null) {

                    // The width budget adds the left padding to the icon size: with a 72 px icon
                    // and 12 px of left padding it is 84 px.
                    int widthPadding = mPxBrandedIconSize + appSettingsAboutImg.getPaddingLeft();

                    appSettingsAboutImg.setImageDrawable(drawable);
                    ResImages.setSizeToImg(appSettingsAboutImg, mPxBrandedIconSize, widthPadding);

                    imgIsOk = true;
                }
            } catch (Exception e) { }
        }
        if (!imgIsOk)
            appSettingsAboutImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_main_menu_item_about"));


        // Runs before startPageAdapter exists, so its notifyDataSetChanged is skipped and the
        // selection is applied to a spinner without an adapter yet.
        reloadStartPageValues();
        // Base text size for the adapters and captions below, taken from the contacts user-name
        // size setting.
        final float defaultFontSize = FontAdjustmentRepresentationController.getContactsUserNameSPSize() * 1.0f;

        // Tapping the arrow image or the surrounding layout opens the spinner's dropdown through
        // performClick.
        View.OnClickListener startPageOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appSettingsStartPageSpinner != null)
                    appSettingsStartPageSpinner.performClick();
            }
        };

        appSettingsStartPageSpinnerImg.setOnClickListener(startPageOnClickListener);
        appSettingsStartPageSpinnerLayout.setOnClickListener(startPageOnClickListener);

        // The adapter keeps a reference to startPageValues, so later in-place refills show up
        // after notifyDataSetChanged. Items are fragment codes; both views replace the text with
        // the caption from getFragmentCaptionFromCode and use twice the pixel size of 5 dp on the
        // left and 5 dp top and bottom.
        startPageAdapter = new ArrayAdapter<String>(parentBaseActivity, android.R.layout.simple_spinner_item, startPageValues)
        {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // If the base class yields no view, the recycled view is returned unchanged rather
                // than being cast.
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;

                v.setBackgroundColor(Color.TRANSPARENT); // можно еще цвет взять android.R.color.transparent
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setSingleLine(true);

                FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                FontController.setTextSizeToView(tv, defaultFontSize);

                int dpSize = 5;
                int pxSize = FontController.getPixelsFromDP(dpSize, parentBaseActivity);
                tv.setPadding(pxSize * 2, pxSize, tv.getPaddingRight(), pxSize);
                tv.setTextColor(Color.BLACK);

                // The position is checked against the live list, since it can shrink between
                // refills.
                if (position >= 0 && position < startPageValues.size())
                    tv.setText(ContactsMainMenuActivity.getFragmentCaptionFromCode(startPageValues.get(position)));

                return tv;
            }


            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.TRANSPARENT); // можно еще цвет взять android.R.color.transparent
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setSingleLine(true);

                int dpSize = 5;
                int pxSize = FontController.getPixelsFromDP(dpSize, parentBaseActivity);

                FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                tv.setPadding(pxSize * 2, pxSize, tv.getPaddingRight(), pxSize);
                FontController.setTextSizeToView(tv, defaultFontSize);
                tv.setTextColor(Color.BLACK);

                if (position >= 0 && position < startPageValues.size())
                    tv.setText(ContactsMainMenuActivity.getFragmentCaptionFromCode(startPageValues.get(position)));

                return v;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        appSettingsStartPageSpinner.setAdapter(startPageAdapter);
        // Every selection is saved, including those made by setSelection, which Spinner also
        // reports to this listener.
        appSettingsStartPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                saveStartPageSetting();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });


        // Applies the base font and size to every child of the settings layout before individual
        // captions get their own sizes below.
        FontController.setFontToChild(appSettingTotalLayout, ApplicationCustom.getAppContext(), defaultFontSize);

        // Visibility follows homePageOptionEnabled here, but initOptions later sets this layout to
        // GONE.
        boolean isHomePageVisible = MarketAppInfo.homePageOptionEnabled();
        this.appSettingsHomePageTotalLayout.setVisibility(isHomePageVisible ? View.VISIBLE : View.GONE );
        this.appSettingsHomePageTotalLayout.setEnabled(isHomePageVisible);
        // Reset to unchecked here; reloadHomePageValues then sets the stored state.
        this.appSettingsHomePageCheckBox.setChecked(false);

        this.appSettingsHomePageCheckBox.setOnClickListener(this);
        // Tapping the caption goes through performClick, so the toggle is saved by onClick as with
        // a direct tap.
        this.appSettingsHomePageCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appSettingsHomePageCheckBox != null)
                    appSettingsHomePageCheckBox.performClick();
            }
        });

        View.OnClickListener homePageOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appSettingsHomePageSpinner != null)
                    appSettingsHomePageSpinner.performClick();
            }
        };
        appSettingsHomePageSpinnerImg.setOnClickListener(homePageOnClickListener);
        appSettingsHomePageSpinnerLayout.setOnClickListener(homePageOnClickListener);

        reloadHomePageValues();
        // The home page list is filled before the adapter is built. Items are MarketAppInfo
        // values, shown through getHomePageOptionFromValue.
        homePageAdapter = new ArrayAdapter<String>(parentBaseActivity, android.R.layout.simple_spinner_item, homePageValues)
        {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;

                v.setBackgroundColor(Color.TRANSPARENT); // можно еще цвет взять android.R.color.transparent
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setSingleLine(true);

                FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                FontController.setTextSizeToView(tv, defaultFontSize);

                int dpSize = 5;
                int pxSize = FontController.getPixelsFromDP(dpSize, parentBaseActivity);
                tv.setPadding(pxSize * 2, pxSize, tv.getPaddingRight(), pxSize);
                tv.setTextColor(Color.BLACK);

                if (position >= 0 && position < homePageValues.size())
                    tv.setText(MarketAppInfo.getHomePageOptionFromValue(homePageValues.get(position)));

                return tv;
            }


            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null)
                    return convertView;

                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.TRANSPARENT); // можно еще цвет взять android.R.color.transparent
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setSingleLine(true);

                int dpSize = 5;
                int pxSize = FontController.getPixelsFromDP(dpSize, parentBaseActivity);

                FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                tv.setPadding(pxSize * 2, pxSize, tv.getPaddingRight(), pxSize);
                FontController.setTextSizeToView(tv, defaultFontSize);
                tv.setTextColor(Color.BLACK);

                if (position >= 0 && position < homePageValues.size())
                    tv.setText(MarketAppInfo.getHomePageOptionFromValue(homePageValues.get(position)));

                return v;
            }

            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        appSettingsHomePageSpinner.setAdapter(homePageAdapter);
        // Every selection, including one restored by reloadHomePageValues, saves the checkbox
        // state together with the chosen value.
        appSettingsHomePageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                saveHomePageSetting();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });


        // Captions use 90% of the base size: a base of 16 gives 14.4.
        float size = defaultFontSize * 0.9f;

        // Keeps the scrollbar visible instead of fading, so it shows that the settings list
        // scrolls.
        sv.setScrollbarFadingEnabled(false);

        // теперь настраиваем параметры
        FontController.setFontToChild(appSettingsStartPageCaption, ApplicationCustom.getAppContext(), size);
        appSettingsStartPageCaption.setTextColor(Color.BLACK);

        FontController.setFontToChild(appSettingsHomePageCaption, ApplicationCustom.getAppContext(), size);
        appSettingsHomePageCaption.setTextColor(Color.BLACK);

        FontController.setDefaultTypefaceToView(this.appSettingsSilentModeCaption, ApplicationCustom.getAppContext());
        FontController.setTextSizeToViewMedium(appSettingsSilentModeCaption);
        appSettingsSilentModeCaption.setTextColor(Color.BLACK);
        // The silent-mode caption and description are fixed Russian strings, not resources.
        appSettingsSilentModeCaption.setText("Режим тишины:");

        FontController.setFontToChild(appSettingsSilentModeTextAbout, ApplicationCustom.getAppContext(), size);
        appSettingsSilentModeTextAbout.setTextColor(Color.BLACK);
        appSettingsSilentModeTextAbout.setText("отключение всех уведомлений");
        // Tapping the caption toggles the checkbox through performClick, which saves the silent
        // settings in onClick.
        appSettingsSilentModeCaption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appSettingsSilentModeCheckBox != null)
                    appSettingsSilentModeCheckBox.performClick();
            }
        });

        if (appSettingsStartTimeText != null) {
            FontController.setTextSizeToViewMedium(appSettingsStartTimeText);
            appSettingsStartTimeText.setTextColor(Color.BLACK);
        }


        FontController.setFontToChild(appSettingsSilentModeTextBefore, ApplicationCustom.getAppContext(), size);
        appSettingsSilentModeTextBefore.setTextColor(Color.BLACK);
        FontController.setFontToChild(appSettingsSilentModeStart, ApplicationCustom.getAppContext(), size);
        // The start and end labels are underlined so they read as tappable links to the time
        // pickers.
        appSettingsSilentModeStart.setPaintFlags(appSettingsSilentModeStart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        FontController.setFontToChild(appSettingsSilentModeTextBetween, ApplicationCustom.getAppContext(), size);
        appSettingsSilentModeTextBetween.setTextColor(Color.BLACK);
        FontController.setFontToChild(appSettingsSilentModeEnd, ApplicationCustom.getAppContext(), size);
        appSettingsSilentModeEnd.setPaintFlags(appSettingsSilentModeEnd.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if (appSettingsStartTimeSpinnerImg != null) {
            appSettingsStartTimeSpinnerImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appSettingsStartTimeSpinner != null)
                        appSettingsStartTimeSpinner.performClick();
                }
            });
        }

        if (appSettingsStartTimeSpinner != null) {

            // 48 entries in half-hour steps, "00:00", "00:30" through "23:30". Position p means
            // hour p / 2 with minute 30 when p is odd, so 19 is "09:30".
            ArrayList<String> spinnerValues = new ArrayList<>();
            for (int i = 0; i < 24; i++) {
                spinnerValues.add(String.format("%02d:%02d", i, 0));
                spinnerValues.add(String.format("%02d:%02d", i, 30));
            }

            // Unlike the other spinners, rows have a white background and no ellipsis, and
            // dropdown rows may wrap and have no left padding.
            ArrayAdapter<String> startTimeAdapter = new ArrayAdapter<String>(parentBaseActivity, android.R.layout.simple_spinner_item, spinnerValues)
            {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    if (v == null)
                        return convertView;

                    TextView tv = (TextView) v;

                    v.setBackgroundColor(Color.WHITE);
                    tv.setEllipsize(null);

                    FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                    FontController.setTextSizeToView(tv, defaultFontSize);

                    return tv;
                }


                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    if (v == null)
                        return convertView;

                    TextView tv = (TextView) v;
                    v.setBackgroundColor(Color.WHITE);
                    tv.setEllipsize(null);
                    tv.setSingleLine(false);

                    int dpSize = 5;
                    int pxSize = FontController.getPixelsFromDP(dpSize, parentBaseActivity);

                    FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                    tv.setPadding(0, pxSize, tv.getPaddingRight(), pxSize);
                    FontController.setTextSizeToView(tv, defaultFontSize);

                    return v;
                }

                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            };

            appSettingsStartTimeSpinner.setAdapter(startTimeAdapter);
            // Each selection stores the reminder start hour and minute immediately.
            appSettingsStartTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    saveStartTimeReminderSetting();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {

                }
            });


        }

        // Stored values are restored last, once every adapter and listener above is in place.
        initOptions();

    }

    /**
     * Rebuilds the list with up to two values, the admin page before the application page, each
     * added only when MarketAppInfo reports it available. With an empty list, saveHomePageSetting
     * passes null as the value. The checkbox and spinner are used without null checks, so
     * initViews must have supplied them.
     */
    private void reloadHomePageValues() {
        homePageValues.clear();
        if (MarketAppInfo.adminHomePageAvailable())
            homePageValues.add(MarketAppInfo.INI_HOMEPAGE_FROM_ADMIN_VALUE);
        if (MarketAppInfo.hasStartPage())
            homePageValues.add(MarketAppInfo.INI_HOMEPAGE_APPLICATION_VALUE);
        if (homePageAdapter != null)
            homePageAdapter.notifyDataSetChanged();
        appSettingsHomePageCheckBox.setChecked(MarketAppInfo.homePageChecked());
        // If the stored value is absent from the rebuilt list, the spinner keeps its previous
        // selection.
        int homePageIndex = homePageValues.indexOf(MarketAppInfo.getHomePageOptionValueFromIni());
        if (homePageIndex >= 0)
            appSettingsHomePageSpinner.setSelection(homePageIndex);
    }

    private void reloadStartPageValues() {


        ArrayList<String> items = new ArrayList<>();
        // With the start page entry the list has five codes; without it four, and contacts becomes
        // index 0.
        if (ContactsMainMenuActivity.canShowHomepage())
            items.add("startpage_fragment_code");
        items.add("contacts_fragment_code");
        items.add("messages_history_fragment_code");
        items.add("forums_fragment_code");
        items.add("services_fragment_code");


        boolean needStoreValue = false;

        startPageValues.clear();
        startPageValues.addAll(items);

        if (startPageAdapter != null) {
            startPageAdapter.notifyDataSetChanged();
        }


        String startFragCode = GlobalOptionsController.getOptionStringValue(APPLICATION_SETTINGS_PREFS_NAME, "ini_contacts_main_menu_start_tab_name",
                "contacts_fragment_code", true);

        // The stored code is resolved through getStartFragmentCode and looked up:
        // "forums_fragment_code" sits at index 3 with the start page entry and 2 without. An
        // absent code falls back to index 0 and is saved at once.
        int cbIndex = 0;
        cbIndex = startPageValues.indexOf(ContactsMainMenuActivity.getStartFragmentCode(startFragCode));
        if (cbIndex < 0) {
            cbIndex = 0;
            needStoreValue = true;
        }
        // On the first call from init this runs before the adapter is attached.
        appSettingsStartPageSpinner.setSelection(cbIndex);
        if (needStoreValue) {
            saveStartPageSetting(); // чтобы сразу если чего поменялось сохранить
        }
    }

    /**
     * Stores the code at the selected position, or "contacts_fragment_code" when the position is
     * outside the list, for example -1 with nothing selected.
     */
    private void saveStartPageSetting() {
        if (appSettingsStartPageSpinner != null && startPageValues != null) {

            int selItem = appSettingsStartPageSpinner.getSelectedItemPosition();
            String startPageFragCode = "contacts_fragment_code";
            if (selItem >= 0 && selItem  <=  startPageValues.size() - 1)
                startPageFragCode = startPageValues.get(selItem);
            GlobalOptionsController.storeOptionStringValue(APPLICATION_SETTINGS_PREFS_NAME,
                    "ini_contacts_main_menu_start_tab_name", startPageFragCode, true);

        }

    }

    /**
     * The helper's hour and minute are stored only when they form a valid clock time (hour 0 to
     * 23, minute 0 to 59), so an unmapped position writes nothing.
     */
    private void saveStartTimeReminderSetting() {
        if (appSettingsStartTimeSpinner != null) {
            int position = appSettingsStartTimeSpinner.getSelectedItemPosition();
            Point time = ReminderDateTimePickDialog.getHourAndMinuteFromSelIndex(position);
            if (time != null && time.x >= 0 && time.x < 24 && time.y >= 0 && time.y < 60) {
                GlobalOptionsController.storeOptionIntValue(APPLICATION_SETTINGS_PREFS_NAME, "reminder_start_hour", time.x, true);
                GlobalOptionsController.storeOptionIntValue(APPLICATION_SETTINGS_PREFS_NAME, "reminder_start_minute", time.y, true);
            }
        }
    }



    /**
     * MarketAppInfo stores the checkbox state and the selected value together; an empty list or an
     * invalid position passes null as the value.
     */
    private void saveHomePageSetting() {
        if (appSettingsHomePageCheckBox != null && appSettingsHomePageSpinner != null) {
            int selItem = appSettingsHomePageSpinner.getSelectedItemPosition();
            MarketAppInfo.saveHomePageOptions(appSettingsHomePageCheckBox.isChecked(),
                    (selItem >= 0 && selItem < homePageValues.size()) ? homePageValues.get(selItem) : null);
        }
    }

    /**
     * The report-dialog flag is written under BaseActivity's own section and key, not the prefs
     * section used by the other options.
     */
    private void saveShowReportDialogSetting() {
        if (appSettingsShowReportDialogCheckBox != null)
            GlobalOptionsController.storeOptionBooleanValue(BaseActivity.REPORT_DIALOG_INI_SECTION, BaseActivity.REPORT_DIALOG_INI_SHOW, appSettingsShowReportDialogCheckBox.isChecked(), false);
    }


    /**
     * Stores the flag and both bounds, then pushes them to the notification manager. Everything
     * depends on the silent checkbox being present, so picked times are not stored without it.
     */
    private void saveSilentModeSetting() {
        if (appSettingsSilentModeCheckBox != null) {
            GlobalOptionsController.storeOptionBooleanValue(APPLICATION_SETTINGS_PREFS_NAME, "silent_mode", appSettingsSilentModeCheckBox.isChecked(), true);
            GlobalOptionsController.storeOptionStringValue(APPLICATION_SETTINGS_PREFS_NAME, "silent_mode_start", String.valueOf(RVS.showTimeToUnix(silentModeStartInMillis)), true);
            GlobalOptionsController.storeOptionStringValue(APPLICATION_SETTINGS_PREFS_NAME, "silent_mode_end",   String.valueOf(RVS.showTimeToUnix(silentModeEndInMillis)), true);

            ApplicationNotificationManager.getInstance().setSilentTimePeriond(appSettingsSilentModeCheckBox.isChecked(), silentModeStartInMillis, silentModeEndInMillis);
        }
    }

    /**
     * Writes every option again; it runs from doOnPause, so values whose immediate save was
     * skipped are still stored.
     */
    private void saveAllOptions() {
        saveSilentModeSetting();
        saveShowReportDialogSetting();
        saveStartPageSetting();
        saveStartTimeReminderSetting();
        saveHomePageSetting();

    }



}
