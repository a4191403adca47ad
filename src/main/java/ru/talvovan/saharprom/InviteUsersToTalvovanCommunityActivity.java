/*
 * Lets the user build a list of e-mails or site ids to invite into one community, then posts that
 * list to the server and shows a true/false result for each entry. The list and the result map are
 * the same objects the list adapter reads, so every change to them runs on the UI thread and is
 * followed by notifyDataSetChanged. The Send click builds the form fields and starts
 * httpInviteUsersToCommunityTask. That task writes a multipart POST and parses the JSON reply into
 * a user-to-result map, then hands it back through analyzeResponseResults. Separately, the list
 * view's height is kept between a 100dp floor and the screen space left by the other layouts, and
 * is recomputed after adds, focus and configuration changes.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.listadapters.InviteUsersToTalvovanListAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Background fill colours for the Send and Close buttons; invalidateBtn parses them with
     * Color.parseColor, so they must stay in #RRGGBB form.
     */
    public static final String TALVOVAN_BTN_OK_COLOR = "#00B300";
    public static final String TALVOVAN_BTN_CANCEL_COLOR = "#BFBFBF";

    private float btnFontSizeSP = 0.0f;
    private float textFontSizeSP = 0.0f;

    private Button btnSend;
    private Button btnClose;
    private ListView inviteUsersListView;
    private InviteUsersToTalvovanListAdapter userListAdapter;
    private EditText userEdit;
    private ImageView btnAddUser;
    private TextView captionText;

    private LinearLayout totalLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout enterLayout;
    /**
     * Cached result of getAvailableTotalHeight; -1 (any negative) means not yet computed, and
     * onConfigurationChanged resets it so the next layout uses the new screen size.
     */
    private int screenHeight = -1;

    /**
     * Stays -1 when the intent has no COMMUNITY_ID_PARAM; it is sent as the "to" field either way.
     */
    private int communityId = -1;
    public static final String COMMUNITY_ID_PARAM = "community_id_param";
    /**
     * Key the task adds to its result map when the request itself fails; analyzeResponseResults
     * checks it before anything else, so it never clashes with a user entry in practice unless a
     * user types this exact text.
     */
    public static final String OWN_POST_ERROR_KEY = "own_post_error_key";

    /**
     * Ordered, duplicate-free list (see addUserToInviteList) shared by reference with the adapter;
     * its order is the order of the comma-joined "users" field.
     */
    private ArrayList<String> usersToInvite = new ArrayList<String>();
    /**
     * Maps each user string to "true" or "false" after a send; the adapter reads it directly, and
     * an entry is dropped when its user is removed.
     */
    private HashMap<String, String> inviteResults = new HashMap<String, String>();
    private ArrayList<LinearLayout> usersLayouts = new ArrayList<LinearLayout>();

    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();
        setTitleForActivity("Пригласить в сообщество");
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_users_to_talvovan_community);

        Intent intent = getIntent();
        if (intent != null)
            communityId = BundleIntentUtils.getParamFromIntent(intent, COMMUNITY_ID_PARAM, -1);

        textFontSizeSP = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        // Button text is three quarters of the message size, e.g. 16sp text gives 12sp buttons.
        btnFontSizeSP = textFontSizeSP * 0.75f;

        btnSend = (Button)findViewById(R.id.talvovanInviteUsersBtnSend);
        FontController.setTextSizeToViewMedium(btnSend);

        btnClose = (Button)findViewById(R.id.talvovanInviteUsersBtnClose);
        FontController.setTextSizeToViewMedium(btnClose);

        btnAddUser = (ImageView)findViewById(R.id.talvovanInviteUsersBtnAdd);
        FontController.setTextSizeToViewMedium(btnAddUser);
        btnAddUser.setOnClickListener(this);

        userEdit = (EditText)findViewById(R.id.talvovanInviteUsersUserInfo);
        FontController.setTextSizeToViewMedium(userEdit);

        totalLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersTotatLayout);
        buttonsLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersButtonsLayout);
        enterLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersEnterLayout);

        captionText = (TextView)findViewById(R.id.talvovanInviteUsersCaptionText);
        FontController.setFontToChild(captionText, this, textFontSizeSP);
        captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на talvovan.ru в список:");
        captionText.setTextColor(Color.parseColor("#000000"));

        invalidateBtn(btnSend, TALVOVAN_BTN_OK_COLOR);
        invalidateBtn(btnClose, TALVOVAN_BTN_CANCEL_COLOR);

        // The adapter receives the live list and map, not copies, plus a remove listener that
        // expects the clicked view's tag to hold the user string.
        userListAdapter = new InviteUsersToTalvovanListAdapter(this, usersToInvite, inviteResults, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == null)
                    return;
                final String userNameToRemove = (String)v.getTag();
                if (userNameToRemove == null)
                    return;
                safeRunOnUiThread(InviteUsersToTalvovanCommunityActivity.this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // remove returns false for a string no longer in the list (for example a
                        // double tap), and then the map and adapter are left untouched.
                        boolean removed = usersToInvite.remove(userNameToRemove);
                        if (!removed)
                            return;
                        inviteResults.remove(userNameToRemove);
                        if (userListAdapter != null)
                            userListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        inviteUsersListView = (ListView)findViewById(R.id.talvovanInviteUsersListView);
        inviteUsersListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        inviteUsersListView.setScrollbarFadingEnabled(false);
        inviteUsersListView.setDivider(null);
        ListViewDecorator.removeListViewSelect(inviteUsersListView, this, true);
        inviteUsersListView.setAdapter(userListAdapter);

        // Runs after the adapter is set so the first height pass measures the real rows once
        // layout has happened.
        recalculateHeight();
    }

    /**
     * Gives a button a rounded background filled with the given colour, centred white text, 10dp
     * side padding and wrap-content size, and registers the activity as its click listener, which
     * is how Send and Close reach onClick. The cast to GradientDrawable requires the drawable
     * resource to be a shape.
     */
    @SuppressWarnings("deprecation")
    public void invalidateBtn(Button btn, String color)
    {
        if (btn == null)
            return;
        if (color == null)
            return;
        btn.setAllCaps(false);
        Drawable btnBg = ResImages.safeGetDrawableFromResById(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (btnBg != null)
        {
            OldCompat.setBackground(btn, btnBg);
            // Copying the constant state and calling mutate gives this button its own drawable, so
            // setting its colour does not recolour other users of the same resource; Send and
            // Close would otherwise share one colour.
            Drawable btnBgTinted = btn.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable namePanelShape = (GradientDrawable)btnBgTinted;
            namePanelShape.setColor(Color.parseColor(color));
            OldCompat.setBackground(btn, btnBgTinted);
        }
        btn.setGravity(Gravity.CENTER);
        // Replaces any layout params from the XML, so the button is sized by its text regardless
        // of what the layout file says.
        btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        btn.setIncludeFontPadding(false);
        int padding = FontController.getPixelsFromDP(10, this);
        btn.setPadding(padding, 0, padding, 0);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        switch (v.getId())
        {
            case R.id.talvovanInviteUsersBtnClose:
                finish();
                break;
            case R.id.talvovanInviteUsersBtnSend:
                // An empty or missing URL ends the click with a dialog and starts no request.
                String url = CreateTalvovanCommunityActivity.getCommunityChangeUrl(2);
                if (url == null || url.length() == 0)
                {
                    DialogInfo di = new DialogInfo("Приглашение пользователей в сообщество", "Нет ссылки для приглашения", 0);
                    DialogActivity.showDialogForActivity(this, di, null, false);
                    return;
                }
                url = RVS.prepareUrlForTalvovan(url);
                HashMap<String, String> paramsForPost = getParamsForPost();
                // "to" and "from" are always present, so fewer than three entries means the invite
                // list is empty and no "users" field was added.
                if (paramsForPost.size() < 3)
                {
                    DialogInfo di = new DialogInfo("Приглашение пользователей в сообщество", "Не хватает параметров", 0);
                    DialogActivity.showDialogForActivity(this, di, null, false);
                    return;
                }
                // Clearing the values view empties the whole map, so stale results disappear from
                // the rows while the new request runs.
                inviteResults.values().clear();
                safeRunOnUiThread(this, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (userListAdapter != null)
                            userListAdapter.notifyDataSetChanged();
                    }
                });
                // The caption is shown as the modal progress text, and the community text goes
                // only into log messages.
                new httpInviteUsersToCommunityTask(this, url, "Отправка приглашений", "sending invitations to " + String.valueOf(communityId), paramsForPost).execute();
                break;
            case R.id.talvovanInviteUsersBtnAdd:
                if (userEdit == null)
                    return;
                // The field is cleared only when the entry was accepted, so a rejected duplicate
                // stays visible for editing.
                if (addUserToInviteList(userEdit.getText().toString()))
                    userEdit.setText("");
                break;
        }
    }

    /**
     * Trims the input and rejects null, empty, an exact (case-sensitive) duplicate, or a missing
     * adapter, returning false for each. The add itself runs through safeRunOnUiThread, so true
     * means the entry was accepted, not that it is already in the list. The height is then
     * recalculated, and that pass is posted so it measures the new row.
     */
    public boolean addUserToInviteList(String user)
    {
        if (user == null)
            return false;
        user = user.trim();
        if (user.length() == 0)
            return false;
        if (usersToInvite.contains(user))
            return false;
        final String userText = user;
        if (userListAdapter == null)
            return false;
        safeRunOnUiThread(this, new Runnable()
        {
            @Override
            public void run()
            {
                usersToInvite.add(userText);
                if (userListAdapter != null)
                    userListAdapter.notifyDataSetChanged();
            }
        });
        recalculateHeight();
        return true;
    }

    public void removeUserFromInviteList(String user)
    {
        if (user == null)
            return;
        if (user.trim().length() == 0)
            return;
        if (!usersToInvite.contains(user))
            return;
    }

    /**
     * Clamps the list height between 100dp and the available height, with the upper bound applied
     * last so it wins if space is scarce. For example, at density 2 the floor is 200px: content of
     * 120px becomes 200, and content of 900px with 700px available becomes 700.
     */
    public void invalidateListViewHeight()
    {
        if (inviteUsersListView == null)
            return;
        int listViewMinHeight = FontController.getPixelsFromDP(100, this);
        int totalHeightIdeal = getTotalHeightOfListView(inviteUsersListView);
        int maxHeight = getAvailableTotalHeight();
        int totalHeight = totalHeightIdeal < listViewMinHeight ? listViewMinHeight : totalHeightIdeal;
        totalHeight = totalHeight < maxHeight ? totalHeight : maxHeight;
        // The cast assumes the list view sits directly inside a LinearLayout.
        LinearLayout.LayoutParams listViewLayoutParams = (LinearLayout.LayoutParams)inviteUsersListView.getLayoutParams();
        listViewLayoutParams.height = totalHeight;
        inviteUsersListView.setLayoutParams(listViewLayoutParams);
        inviteUsersListView.requestLayout();
    }

    /**
     * Computes once and caches the height the list may use. It starts from the usable screen
     * height and subtracts 40dp in landscape or 60dp in portrait. It then subtracts the on-screen
     * top of the outer layout and the natural (UNSPECIFIED) heights of the input row, the button
     * row and the caption. For example, portrait 1920px at density 3 gives 1920-180=1740; with a
     * top of 200 and heights 150, 120 and 100, the result is 1170. A negative result is not
     * cached, because the sentinel check recomputes it next time.
     */
    public int getAvailableTotalHeight()
    {
        if (screenHeight < 0)
        {
            Point sz = GraphicUtils.getAppUsableScreenSize(this);
            screenHeight = sz.y;
            int heightDecrementDP = 40;
            if (sz.x > sz.y)
                heightDecrementDP = 40;
            else
                heightDecrementDP = 60;
            screenHeight = screenHeight - FontController.getPixelsFromDP(heightDecrementDP, this);
            if (totalLayout != null)
            {
                Rect frme = new Rect();
                // The top offset is subtracted only when the layout is currently visible on
                // screen; otherwise the estimate keeps that space.
                if (totalLayout.getGlobalVisibleRect(frme))
                    screenHeight = screenHeight - frme.top;
            }
            if (enterLayout != null)
            {
                enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                enterLayout.getMeasuredHeight();
                screenHeight = screenHeight - enterLayout.getMeasuredHeight();
            }
            if (buttonsLayout != null)
            {
                buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                buttonsLayout.getMeasuredHeight();
                screenHeight = screenHeight - buttonsLayout.getMeasuredHeight();
            }
            if (captionText != null)
            {
                captionText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                captionText.getMeasuredHeight();
                screenHeight = screenHeight - captionText.getMeasuredHeight();
            }
        }
        return screenHeight;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        screenHeight = -1;
        recalculateHeight();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus happens after the window is laid out, so measurements taken now reflect
        // real positions.
        if (hasFocus)
            recalculateHeight();
    }

    /**
     * Callable from any thread. It first moves to the UI thread, then posts to the list view's
     * queue, so the height is computed after pending layout passes, including rows just added by
     * notifyDataSetChanged.
     */
    public void recalculateHeight()
    {
        safeRunOnUiThread(this, new Runnable()
        {
            @Override
            public void run()
            {
                if (inviteUsersListView == null)
                    return;
                inviteUsersListView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        invalidateListViewHeight();
                    }
                });
            }
        });
    }

    public HashMap<String, String> getParamsForPost()
    {
        HashMap<String, String> res = new HashMap<String, String>();
        res.put("to", String.valueOf(communityId));
        res.put("from", String.valueOf(NClient.currentUserID()));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < usersToInvite.size(); i++)
        {
            if (i > 0)
                sb.append(",");
            sb.append(usersToInvite.get(i));
        }
        if (sb.length() > 0)
            res.put("users", sb.toString());
        return res;
    }

    /**
     * Priority order: a local request error shows a dialog and leaves the current results
     * untouched. Otherwise a server "error" marks every listed user "false". Otherwise each user
     * gets "true" only if the reply has exactly "true" under its exact string, so users missing
     * from the reply get "false". The map is built first and swapped in on the UI thread, so the
     * adapter never sees it half-filled.
     */
    public void analyzeResponseResults(HashMap<String, String> results)
    {
        String ownPostError = results.get(OWN_POST_ERROR_KEY);
        if (ownPostError != null)
        {
            DialogInfo di = new DialogInfo("Приглашение пользователей в сообщество", ownPostError, 0);
            DialogActivity.showDialogForActivity(this, di, null, true);
            return;
        }
        String totalError = results.get("error");
        boolean errorTotal = totalError != null;
        if (errorTotal)
            RVSLog.logError("IUTBCA", "inviting users to community total error = " + totalError);
        final HashMap<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < usersToInvite.size(); i++)
        {
            if (errorTotal)
                data.put(usersToInvite.get(i), "false");
            else
            {
                String userName = usersToInvite.get(i);
                String res = results.get(userName);
                if (res == null)
                    data.put(userName, "false");
                else
                {
                    if (res.equals("true"))
                        data.put(userName, "true");
                    else
                        data.put(userName, "false");
                }
            }
        }
        safeRunOnUiThread(this, new Runnable()
        {
            @Override
            public void run()
            {
                inviteResults.clear();
                inviteResults.putAll(data);
                if (userListAdapter != null)
                    userListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Static, so it holds only an explicit activity reference, and checks that activity's validity
     * before calling back into it.
     */
    public static class httpInviteUsersToCommunityTask extends AsyncTaskWithValidate<Void, Void, Void>
    {
        private InviteUsersToTalvovanCommunityActivity activity;
        private String url;
        private String errorText = "";
        private String successText = "";
        private String modalJobCaption = "";
        private String userInfo = "";
        private HashMap<String, String> paramsToSend = new HashMap<String, String>();
        private HashMap<String, String> responseResults = new HashMap<String, String>();

        public httpInviteUsersToCommunityTask(InviteUsersToTalvovanCommunityActivity activity, String url, String modalJobCaption,
                                              String userInfo, HashMap<String, String> paramsToSend)
        {
            super();
            this.activity = activity;
            this.url = url;
            this.modalJobCaption = modalJobCaption;
            this.userInfo = userInfo;
            this.paramsToSend = paramsToSend;
        }

        @Override
        public boolean isVisualActivityValid()
        {
            return isActivityValid(activity);
        }

        /**
         * Appends a user to a comma-separated string: "a" plus "b" gives "a,b", an empty or null
         * user leaves it unchanged, and a null string stays null.
         */
        public static String addToRes(String res, String user)
        {
            if (res == null)
                return res;
            if (user != null && user.length() > 0)
            {
                if (res.length() > 0)
                    res += ",";
                res += user;
            }
            return res;
        }

        /**
         * Turns the JSON reply into a flat map. A non-empty "error" becomes the single "error"
         * entry. Otherwise each user object under "users" yields "true" or "false" from its
         * "result", compared without regard to case. Any user entry that is not an object is
         * skipped. Malformed JSON or a reply with neither key yields an empty map, which
         * analyzeResponseResults turns into "false" for everyone.
         */
        public static HashMap<String, String> parseResponse(String total)
        {
            HashMap<String, String> res = new HashMap<String, String>();
            try
            {
                // Either {"error": ...} or {"users": {"<user>": {"result": ...}, ...}}
                JSONObject object = new JSONObject(total);
                String error = JsonEx.getString(object, "error", "");
                if (error.length() > 0)
                    res.put("error", error);
                else
                {
                    if (object.has("users"))
                    {
                        JSONObject users = JsonEx.getJSONObjectDef(object, "users", null);
                        if (users == null)
                            return res;
                        Iterator<String> keys = users.keys();
                        while (keys.hasNext())
                        {
                            String keyUser = keys.next();
                            if (keyUser == null)
                                continue;
                            JSONObject userDts = JsonEx.getJSONObjectDef(users, keyUser, null);
                            if (userDts == null)
                                continue;
                            String result = JsonEx.getString(userDts, "result", "");
                            String results = "false";
                            if (result.toLowerCase().equals("true"))
                                results = "true";
                            res.put(keyUser, results.toLowerCase());
                        }
                    }
                    else
                        RVSLog.logError("IUTBCA", "error format parseResponse()=" + total);
                }
            }
            catch (Exception e)
            {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("IUTBCA", "error except parseResponse()=" + total, e);
            }
            return res;
        }

        @Override
        protected void onPreExecute()
        {
            errorText = "";
            successText = "";
        }

        /**
         * Blocking network work. The finally block ends the modal progress on every exit,
         * including the early returns and exceptions. On any failure errorText is set and
         * responseResults stays empty.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            if (modalJobCaption != null && modalJobCaption.length() > 0)
                HardJobProgress.modalJobStarted(modalJobCaption);
            try
            {
                URL connectURL = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection)connectURL.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);

                String twoHyphens = "--";
                // The current time makes the boundary differ between requests; it must not appear
                // inside any field value.
                String boundary = "----bimv1.6.0iutbca" + System.currentTimeMillis();
                String crlf = "\r\n";

                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

                // Writes the opening boundary once. Each later part is preceded by CRLF and the
                // boundary, and the body ends with the closing boundary plus "--".
                dos.writeBytes(twoHyphens + boundary + crlf);

                Iterator<Map.Entry<String, String>> it = paramsToSend.entrySet().iterator();
                boolean first = true;
                while (it.hasNext())
                {
                    Map.Entry<String, String> pairs = it.next();
                    String key = pairs.getKey();
                    String value = pairs.getValue();
                    // Null keys or values are skipped without writing a boundary, and first stays
                    // true until a part is actually written.
                    if (key == null || value == null)
                        continue;
                    if (!first)
                        dos.writeBytes(crlf + twoHyphens + boundary + crlf);
                    String nameField = String.format("Content-Disposition: form-data; name=\"%s\"" + crlf + crlf, key);
                    dos.writeBytes(nameField);
                    // Values are written as UTF-8 bytes so non-ASCII text survives; the header
                    // line goes through writeBytes, which keeps only the low byte of each char, so
                    // field names must be ASCII.
                    byte[] payload = StringEx.getUTF8Bytes(value + crlf);
                    dos.write(payload, 0, payload.length);
                    first = false;
                }

                dos.writeBytes(crlf + twoHyphens + boundary + twoHyphens + crlf);

                dos.flush();

                dos.close();

                // Any status other than 200 is treated as a failure, and the body is not read.
                int code = urlConnection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    errorText = "Ошибка соединения с сервером";
                    RVSLog.logError("IUTBCA", String.format("error inviting users to community %s code=%d url=%s", userInfo, code, url));
                    RVSLog.logHeaders(urlConnection);
                    return null;
                }
                InputStream errorStream = urlConnection.getInputStream();
                String resultStr = StringEx.readStream(errorStream);
                if (resultStr.length() == 0)
                {
                    errorText = "Не удалось получить ответ";
                    RVSLog.logError("IUTBCA", String.format("error changing name %s - response is empty, url=%s", userInfo, url));
                    RVSLog.logHeaders(urlConnection);
                    return null;
                }
                responseResults = parseResponse(resultStr);
            }
            catch (Exception e)
            {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("IUTBCA", String.format("exception inviting users to community %s url=%s", userInfo, StringEx.strDef(url, "null")), e);
                errorText = "Ошибка отправки"
                        + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
                return null;
            }
            finally
            {
                HardJobProgress.modalJobDone();
            }
            return null;
        }

        /**
         * Skips the callback if the activity is gone. A non-empty errorText is put under
         * OWN_POST_ERROR_KEY so the activity shows it as a dialog instead of marking every user as
         * failed.
         */
        @Override
        protected void onPostExecute(Void param)
        {
            if (!isVisualActivityValid())
                return;
            if (errorText.length() > 0)
                responseResults.put(OWN_POST_ERROR_KEY, errorText);
            activity.analyzeResponseResults(responseResults);
        }
    }

    @Override
    public String getActivityCurrentStateDescription()
    {
        // Includes the community id so the state text identifies which community the screen was
        // inviting to.
        return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId);
    }
}
