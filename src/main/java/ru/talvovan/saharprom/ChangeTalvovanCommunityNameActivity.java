/*
 * Lets the user change a community's unique page name and hands the confirmed name back to the
 * caller. onCreate reads the community id and current name from the launching Intent, shows the
 * fixed address prefix and an edit box, and styles the submit button through invalidateBtn.
 * Submitting, by the Done key or by the button, runs changeName, which builds the request URL in
 * getUrl and starts httpChangeCommunityNameTask. The task sends a POST, parses the JSON reply and,
 * back on the UI thread, either marks the button with a translated server error, shows a dialog,
 * or stores the new name in finalCommunityName. Leaving by the back icon or the back key calls
 * setResult, which puts finalCommunityName into the result only if it differs from the starting
 * name.
 */
package ru.talvovan.saharprom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;

public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shown before the edit box as the fixed start of the page address, so the user only types the
     * part after it.
     */
    static public final String START_URL_TEXT = "https://site.example/";
    static public final String START_URL_TEXT_COLOR = "#9D9D9D";
    /**
     * Button fill colours: the valid green is the normal state, the invalid one marks a name the
     * server rejected.
     */
    static public final String VALID_BUTTON_COLOR = "#00B300";
    static public final String INVALID_BUTTON_COLOR = "#933E00";
    /**
     * Intent extra keys: the first two are read in onCreate, NEW_COMMUNITY_NAME is written into
     * the result by setResult.
     */
    static public final String COMMUNITY_ID        = "community_id";
    static public final String COMMUNITY_INITIAL_NAME = "community_initial_name";
    static public final String NEW_COMMUNITY_NAME  = "new_community_name";

    private String initialCommunityName = null;
    /**
     * -1 means no id was passed; onCreate treats any negative id as missing start parameters.
     */
    private int communityId = -1;
    /**
     * Written by httpChangeCommunityNameTask.onPostExecute after a successful change; stays null
     * until then.
     */
    public String finalCommunityName = null;

    private EditText newNameEdit;
    private Button btnChangeName;

    /**
     * Text size in sp for every text view here, read once in onCreate from the message text size
     * setting.
     */
    private float defaultFontSizeSP = 0f;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setTitleForActivity("Изменить уникальное имя");
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    public void onBackIconClick() {
        // The result has to be set before finish, otherwise the caller would get no result data.
        setResult();
        finish();
    }

    @Override
    public void onBackPressed(){
        setResult();
        super.onBackPressed();
    }

    /**
     * Always reports RESULT_OK; the caller tells a real change apart by whether NEW_COMMUNITY_NAME
     * is present.
     */
    public void setResult() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        // No extra is added if no change succeeded, or if the server confirmed the same name the
        // screen started with.
        if (finalCommunityName != null && !finalCommunityName.equals(initialCommunityName)) {
            BundleIntentUtils.putParamToIntent(returnIntent, NEW_COMMUNITY_NAME, finalCommunityName);
        }
    }

    public void setFontToTextView(TextView textView) {
        if (textView == null) return;
        FontController.setFontToChild(textView, this, defaultFontSizeSP);
        textView.setTextColor(Color.parseColor("#000000"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_talvovan_community_name);
        // Multiplying by 1f turns the returned value into a float for the font calls.
        defaultFontSizeSP = FontAdjustmentRepresentationController.getMessagesTextSPSize() * 1f;

        initialCommunityName = null;
        communityId = -1;
        finalCommunityName = null;
        Intent intent = getIntent();
        if (intent != null) {
            // читаем параметры
            communityId = BundleIntentUtils.getParamFromIntent(intent, COMMUNITY_ID, -1);
            initialCommunityName = BundleIntentUtils.getParamFromIntent(intent, COMMUNITY_INITIAL_NAME, "");
        }
        // Without a valid id no change URL can be built, so the activity closes itself.
        if (communityId < 0 || initialCommunityName == null) {
            // нельзя работать без исходных параметров
            RVSLog.logError("CBCNA", "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
            finish();
        }

        TextView rulesTextView = (TextView)findViewById(R.id.talvovanChangeCommunityNameRulesText);
        setFontToTextView(rulesTextView);
        rulesTextView.setText("Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице. Не менее 8 латинских букв, цифр и дефиса \"-\"");

        TextView editTextView = (TextView)findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);
        setFontToTextView(editTextView);
        editTextView.setText("Адрес страницы:");

        TextView urlTextView = (TextView)findViewById(R.id.talvovanChangeCommunityNameUrlStartText);
        setFontToTextView(urlTextView);
        urlTextView.setTextColor(Color.parseColor(START_URL_TEXT_COLOR));
        urlTextView.setText(START_URL_TEXT);

        newNameEdit = (EditText)findViewById(R.id.talvovanChangeCommunityNameEditText);
        FontController.setFontToChild(newNameEdit, this, defaultFontSizeSP);
        // A null background removes the default underline of the edit box.
        OldCompat.setBackground(newNameEdit, null);
        newNameEdit.setText(initialCommunityName);
        // Puts the cursor after the current name so typing continues at its end.
        newNameEdit.setSelection(initialCommunityName.length());
        newNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits; other editor actions return false and are left to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    changeName();
                    return true;
                }
                return false;
            }
        });
        newNameEdit.requestFocus();
        newNameEdit.setFocusable(true);
        newNameEdit.setClickable(true);
        newNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftKeyboard(ChangeTalvovanCommunityNameActivity.this, newNameEdit);
            }
        });
        newNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit returns the button to its normal green label, which clears a red server
                // error shown by the task.
                invalidateBtn(VALID_BUTTON_COLOR, "Изменить уникальное имя");
            }
        });


        btnChangeName = (Button) findViewById(R.id.talvovanChangeCommunityNameBtnChange);
        btnChangeName.setOnClickListener(this);
        FontController.setFontToChild(btnChangeName, this, defaultFontSizeSP);

        // Sets the initial button look; the text watcher above sets it again on each edit.
        invalidateBtn(VALID_BUTTON_COLOR, "Изменить уникальное имя");
    }

    /**
     * Restyles the button with a fill colour and label; it quietly does nothing if the button or
     * an argument is null.
     */
    public void invalidateBtn(String buttonColor, String buttonText) {
        if (btnChangeName == null || buttonColor == null || buttonText == null) {
            return;
        }

        btnChangeName.setAllCaps(false);
        // If the drawable cannot be loaded, the button keeps its current background and only the
        // text and gravity below change.
        Drawable suggestedBtnBackground = ResImages.safeGetDrawableFromResById(this, R.drawable.create_talvovan_community_btn_more_rounded);
        if (suggestedBtnBackground != null) {
            OldCompat.setBackground(btnChangeName, suggestedBtnBackground);
            Drawable btnBackground = btnChangeName.getBackground();
            Drawable.ConstantState btnBackgroundState = btnBackground.getConstantState();
            // The background is copied through its constant state and mutated so setColor changes
            // only this button, not other users of the same drawable resource.
            Drawable newBtnBackground = btnBackgroundState.newDrawable().mutate();
            // Relies on the resource inflating to a GradientDrawable, since only that type takes a
            // solid fill colour here.
            GradientDrawable newBG = ((GradientDrawable)newBtnBackground);
            newBG.setColor(Color.parseColor(buttonColor));
            OldCompat.setBackground(btnChangeName, newBtnBackground);
        }
        btnChangeName.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
        btnChangeName.setText(buttonText);
        btnChangeName.setTextColor(Color.parseColor("#FFFFFF"));
        btnChangeName.setIncludeFontPadding(false);
    }


    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        // The activity is the click listener only for the submit button, so other ids are ignored.
        if (viewId == R.id.talvovanChangeCommunityNameBtnChange) {
            changeName();
        }
    }

    /**
     * getUrl has already shown a dialog when it returns null, so nothing more is needed here.
     */
    public void changeName() {
        String url = getUrl();
        if (url == null) {
            return;
        }
        // The last argument is only used to tag log messages with the community id.
        httpChangeCommunityNameTask changeNameTask = new httpChangeCommunityNameTask(this, url, "Изменение имени сообщества", "community="+String.valueOf(communityId));
        changeNameTask.execute();
    }

    /**
     * Builds the request URL from a server template, or shows a dialog and returns null if there
     * is no template or no usable name.
     */
    public String getUrl() {
        // шаблон урла
        String urlTemplate = CreateTalvovanCommunityActivity.getCommunityChangeUrl(1);
        if (urlTemplate == null || urlTemplate.length() == 0) {
            DialogActivity.showDialogForActivity(this,
                    new DialogInfo("Изменение имени сообщества", "Нет ссылки для изменения имени", 0), null, true);
            return null;
        }

        // новое уникальное имя
        String newName = null;
        String finalName = null;
        if (newNameEdit != null) {
            Editable edtName = newNameEdit.getEditableText();
            if (edtName != null) {
                // Surrounding spaces are cut off, so an input of only spaces counts as empty.
                finalName = edtName.toString().trim();
                if (finalName.length() != 0) {
                    try {
                        // The name is URL-encoded before it goes into the address; for example a
                        // space becomes "+".
                        newName = URLEncoder.encode(finalName, "utf-8");
                    } catch (Exception ex) {
                        newName = null;
                    }
                }
            }
        }
        // Null here covers a missing edit box, empty text and a failed encoding alike.
        if (newName == null) {
            DialogActivity.showDialogForActivity(this,
                    new DialogInfo("Изменение имени сообщества", "Введите корректное имя", 0), null, false);
            return null;
        }
        // Placeholders are swapped after RVS.prepareUrlForTalvovan; for example, with id 42 and
        // name "my-page", "__COMMUNITY_ID__" becomes "42" and "__NAME__" becomes "my-page".
        String result = RVS.prepareUrlForTalvovan(urlTemplate)
                .replace("__COMMUNITY_ID__", String.valueOf(communityId))
                .replace("__NAME__", newName);
        return result;
    }

    /**
     * Matches known server messages by substring and returns Russian text short enough to show on
     * the button.
     */
    public static String getErrorFromServerText(String serverError) {
        if (serverError == null || serverError.length() == 0) {
            return "Неизвестная ошибка";
        }
        // Lower-casing makes the match ignore case, so "The unique name is too short." still maps
        // to the "too short" text.
        serverError = serverError.toLowerCase();
        if (serverError.contains("the unique name is too short")) {
            return "Уникальное имя слишком короткое";
        }
        if (serverError.contains("the unique name is too long")) {
            return "Уникальное имя слишком длинное";
        }
        if (serverError.contains("invalid unique name")) {
            return "Недопустимые символы в уникальном имени";
        }
        if (serverError.contains("the unique name is not available")) {
            return "Уникальное имя недоступно";
        }
        if (serverError.contains("the unique name is already in use")) {
            return "Уникальное имя уже занято";
        }
        // Unmatched messages are logged so new server wording can be spotted, and the user sees
        // the generic error.
        RVSLog.logError("CBCNA", String.format("getErrorFromServerText > %s", serverError));
        return "Неизвестная ошибка";
    }

    @Override
    public String getActivityCurrentStateDescription() {
        return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s", communityId, StringEx.strDef(initialCommunityName, "(null)"));
    }

    /**
     * Runs the change request off the UI thread; the result is left in errorText, errorFromServer
     * and newName for onPostExecute.
     */
    public static class httpChangeCommunityNameTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private ChangeTalvovanCommunityNameActivity activity;
        private String url = "";
        private String errorText = "";
        private String modalJobCaption = "";
        private String userInfo = "";
        private String errorFromServer = "";
        /**
         * Filled only when the server reports success with a non-empty unique_name.
         */
        private String newName = "";

        public httpChangeCommunityNameTask(ChangeTalvovanCommunityNameActivity activity, String url, String builderMessage, String userMsg) {
            this.activity = activity;
            this.url = url;
            modalJobCaption = builderMessage;
            userInfo = userMsg;
        }
        @Override
        public boolean isVisualActivityValid() {
            return isActivityValid(activity);
        }

        /**
         * Returns only the status, unique_name and error keys; on invalid JSON the error is logged
         * and the map may be empty.
         */
        public static HashMap<String, String> parseResponse(String json) {
            HashMap<String,String> response = new HashMap<String, String>();
            try {
                JSONObject jsonObj = new JSONObject(json);
                response.put("status", JsonEx.getString(jsonObj, "status", ""));
                response.put("unique_name",  JsonEx.getString(jsonObj, "unique_name", ""));
                response.put("error",  JsonEx.getString(jsonObj, "error", ""));
            } catch (Exception ex) {
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError("CBCNA", "error parseResponse()=" + json, ex);
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            // Both error fields are cleared before each run, so onPostExecute reads only this
            // request's outcome.
            errorText = "";
            errorFromServer = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            int code = 0;
            // A progress indicator is shown only when a caption was given.
            if (modalJobCaption != null && modalJobCaption.length() > 0) {
                HardJobProgress.modalJobStarted(modalJobCaption);
            }
            try {
                URL urlObj = new URL(url);
                urlConnection = (HttpURLConnection) urlObj.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);
                // The request is a POST with no body; all data travels in the URL built by getUrl.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);

                // Any status other than 200 counts as a connection error and the body is not read.
                code = urlConnection.getResponseCode();
                if (code != 200) {
                    errorText = "Ошибка соединения с сервером";
                    RVSLog.logError("CBCNA", String.format("error changing name %s code=%d url=%s", userInfo, code, url));
                    RVSLog.logHeaders(urlConnection);
                    return null;
                }
                inputStream = urlConnection.getInputStream();
                String response = StringEx.readStream(inputStream);
                if (response.length() == 0) {
                    errorText = "Не удалось получить ответ";
                    RVSLog.logError("CBCNA", String.format("error changing name %s - response is empty, url=%s", userInfo, url));
                    RVSLog.logHeaders(urlConnection);
                    return null;
                }
                // If the JSON cannot be parsed, the map has no status and the check below reports
                // an unknown format.
                HashMap<String, String> parsed = httpChangeCommunityNameTask.parseResponse(response);
                String status = parsed.get("status");
                if (status == null || status.length() <= 0) {
                    errorText = "Неизвестный формат ответа";
                    RVSLog.logError("CBCNA", String.format("error changing name %s unknown format url=%s text=%s", userInfo, url, response));
                    return null;
                }
                // Only the literal "true" means success; any other non-empty status is handled as
                // a refusal below.
                if (status.equals("true")) {
                    // успешное изменение
                    newName = parsed.get("unique_name");
                    if (newName.length() == 0) {
                        errorText = "Не задано уникальное имя";
                        RVSLog.logError("CBCNA", String.format("error changing name %s no unique_name url=%s text=%s", userInfo, url, response));
                        return null;
                    }
                    return null;
                }
                // неуспешное изменение
                errorText = parsed.get("error");
                if (errorText.length() == 0) {
                    errorText = "Не задан текст ошибки";
                    RVSLog.logError("CBCNA", String.format("error changing name %s no error url=%s text=%s", userInfo, url, response));
                    return null;
                }
                // Setting errorFromServer sends the message to the button instead of a dialog.
                errorFromServer = errorText;
                RVSLog.logError("CBCNA", String.format("error changing name %s error=%s url=%s", userInfo, errorText, url));
            } catch (IOException ex) {
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError("CBCNA", String.format("exception changing name %s url=%s", userInfo, StringEx.strDef(url, "null")), ex);
                errorText = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
            } finally {
                // Runs on every path, including the early returns above, so the progress state is
                // always ended.
                HardJobProgress.modalJobDone();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Results are dropped if the activity is no longer valid, so no view is touched after
            // it has gone.
            if (!isVisualActivityValid()) {
                return;
            }
            // Checked first because a server refusal also fills errorText; the button shows the
            // translated reason in the invalid colour.
            if (errorFromServer.length() > 0) {
                activity.invalidateBtn(INVALID_BUTTON_COLOR, getErrorFromServerText(errorFromServer));
            } else if (errorText.length() > 0) {
                DialogActivity.showDialogForActivity(activity,
                        new DialogInfo("Изменение имени сообщества", errorText, 0), null, true);
            } else if (newName.length() > 0) {
                activity.finalCommunityName = newName;
                activity.invalidateBtn(VALID_BUTTON_COLOR, "Изменить уникальное имя");
                Toast toast = Toast.makeText(activity, "Имя сообщества успешно изменено!", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

}
