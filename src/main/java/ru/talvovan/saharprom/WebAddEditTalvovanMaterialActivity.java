/*
 * Handles the JSON reply to a material form shown in a web page and, when the reply is valid,
 * saves the material as a forum message. The reply handler checks `error_code` first. A non-zero
 * code shows the server's text, or a generic text, in a toast. A zero code requires
 * `talvovan_material_id` and a non-empty `news_info` string, which holds nested JSON. From these
 * it builds a new forum message JSON, passes it to `ForumSubscr`, and closes the activity.
 */
package ru.talvovan.saharprom;

import android.widget.Toast;

import org.json.JSONObject;

import ru.talvovan.saharprom.controllers.WebAppUrlController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class WebAddEditTalvovanMaterialActivity extends WebAppUrlActivity {
    @Override
    public String getActivityCurrentStateDescription() {
        return String.format("WebAddEditTalvovanMaterialActivity>%s",
                super.getActivityCurrentStateDescription());
    }

    /**
     * Shows `errorText` as a long toast and does nothing when the text is empty. A failure to show
     * the toast is logged and swallowed, so the handler still returns its own result.
     */
    public void displayError(final String errorText) {
        if (StringEx.isStringEmpty(errorText)) {
            return;
        }
        try {
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            RVSLog.logExceptStackTrace(ex);
            RVSLog.logError("WAEBMA", "displayError except", ex);
        }
    }

    @Override
    public WebAppUrlController.AjaxResponseHandlerInterface getAjaxResponseHandlerInterface() {
        // The handler returns true only after the forum store and `finish()` have run. Every error
        // path returns false, which leaves the page open.
        return new WebAppUrlController.AjaxResponseHandlerInterface() {
            @Override
            public boolean doHandleAjaxResponse(final String jsonStr) {
                try {
                    JSONObject jSONObject = new JSONObject(jsonStr);
                    // -12345 marks a response without an error_code field
                    int errorCode = JsonEx.getInt(jSONObject,
                            "error_code", -12345);
                    if (errorCode == -12345) {
                        RVSLog.logError("WAEBMA",
                                "no error_code parseResponse()=" + jsonStr);
                        displayError("Неправильный формат ответа");
                        return false;
                    } else if (errorCode != 0) {
                        String errorText = JsonEx.getString(jSONObject, "error_text", "");
                        if (errorText.length() == 0) {
                            displayError("Неизвестная ошибка " + String.valueOf(errorCode));
                            return false;
                        }
                        displayError(errorText);
                        return false;
                    } else {
                        // The default of -1 makes a missing or negative id fail this check, while
                        // 0 passes.
                        int talvovan_material_id = JsonEx.getInt(jSONObject, "talvovan_material_id", -1);
                        if (talvovan_material_id < 0) {
                            RVSLog.logError("WAEBMA",
                                    "no talvovan_material_id parseResponse()=" + jsonStr);
                            displayError("Неправильный формат ответа");
                            return false;
                        }
                        // `news_info` arrives as a string of JSON, not an object. It is parsed at
                        // the next step, and invalid JSON there throws into the catch below, so
                        // the handler returns false.
                        String msg_info = JsonEx.getString(jSONObject, "news_info", "");
                        if (msg_info.length() == 0) {
                            RVSLog.logError("WAEBMA",
                                    "no msg_info parseResponse()=" + jsonStr);
                            displayError("Неправильный формат ответа");
                            return false;
                        }

                        JSONObject msg_info_json = new JSONObject(msg_info);
                        String original_text = JsonEx.getString(msg_info_json, "original_text", "");
                        String original_creator_id = JsonEx.getString(msg_info_json, "original_creator_id", "");
                        String original_creator_name = JsonEx.getString(msg_info_json, "original_creator_name", "");
                        // A missing date becomes 0, and this one value is passed twice to the
                        // forum store below.
                        int original_creation_date = JsonEx.getInt(msg_info_json, "original_creation_date", 0);

                        RVS.logForDevelopment("FORUMMSG", String.valueOf(talvovan_material_id));
                        RVS.logForDevelopment("FORUMMSG", msg_info);

                        // Renames the creator fields to `message`, `id` and `name`, and embeds
                        // `news_info` again as a freshly parsed object.
                        JSONObject forumMessageJSON = new JSONObject("{}");
                        forumMessageJSON.put("talvovan_material_id", talvovan_material_id);
                        forumMessageJSON.put("message", original_text);
                        forumMessageJSON.put("id", original_creator_id);
                        forumMessageJSON.put("name", original_creator_name);
                        forumMessageJSON.put("news_info", new JSONObject(msg_info));

                        ForumSubscr.addOrUpdateTalvovanMaterialMessageToForum(
                                getAppElement(), forumMessageJSON.toString(),
                                original_creation_date, original_creation_date,
                                talvovan_material_id);
                        // The activity closes only after the message has been handed to the forum
                        // store.
                        finish();
                        return true;
                    }
                } catch (Exception e) {
                    // Any parse or store exception is logged together with the raw reply, then
                    // falls through to return false.
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError("WAEBMA", String.format(
                            "!!! except WebAddEditTalvovanMaterialActivity.parseJson = \"%s\"",
                            StringEx.strDef(jsonStr, "(null)")), e);
                }
                return false;
            }
        };
    }
}
