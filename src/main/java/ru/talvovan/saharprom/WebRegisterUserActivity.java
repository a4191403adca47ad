/*
 * Handles the JSON reply of a web registration page and turns a successful reply into stored
 * auto-login data. The handler checks, in order, the `error_code`, the `error_text`, the `data`
 * object and the `email`. Any failed check is logged with the raw reply and returns false, which
 * keeps the page open. On success, earlier login info is dropped and the trimmed email is stored
 * with the trimmed password, or with an empty one when none was sent. The activity then sets
 * `RESULT_OK` and finishes.
 */
package ru.talvovan.saharprom;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import ru.talvovan.saharprom.controllers.WebAppUrlController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class WebRegisterUserActivity extends WebAppUrlActivity {

    @Override
    public boolean isSimpleActivity() {
        return true;
    }

    @Override
    public String getActivityCurrentStateDescription() {
        return String.format("WebRegisterUserActivity>%s",
                super.getActivityCurrentStateDescription());
    }

    @Override
    public WebAppUrlController.AjaxResponseHandlerInterface getAjaxResponseHandlerInterface() {
        return new WebAppUrlController.AjaxResponseHandlerInterface() {
            @Override
            public boolean doHandleAjaxResponse(final String webReg_response) {
                try {
                    JSONObject webReg_response_json = new JSONObject(webReg_response);
                    // The default of -1 means a missing or negative code is rejected. A zero or
                    // positive code passes this check, so errors are caught by the `error_text`
                    // check that follows.
                    int error_code = JsonEx.getInt(webReg_response_json,
                            "error_code", -1);
                    if (error_code < 0) {
                        RVSLog.logError("WRUA", String.format(
                                "no error_code webReg.response = \"%s\"",
                                StringEx.strDef(webReg_response, "(null)")));
                        return false;
                    }
                    String error_text = JsonEx.getString(webReg_response_json, "error_text", "");
                    // Any non-empty `error_text` rejects the reply whatever the code is; code 3
                    // with empty text still continues.
                    if (error_text.length() > 0) {
                        RVSLog.logError("WRUA", String.format(
                                "no error_text webReg.response = \"%s\"",
                                StringEx.strDef(webReg_response, "(null)")));
                        return false;
                    }
                    // `data` must be a JSON object holding the credentials; if it is absent, the
                    // default null rejects the reply.
                    JSONObject data_json = JsonEx.getJSONObjectDef(webReg_response_json, "data", null);
                    if (data_json == null) {
                        RVSLog.logError("WRUA", String.format(
                                "no data webReg.response = \"%s\"",
                                StringEx.strDef(webReg_response, "(null)")));
                        return false;
                    }
                    String user_email = JsonEx.getString(data_json, "email", "");
                    String user_pwd = JsonEx.getString(data_json, "pwd", "");
                    // Email is required; an empty password only selects the email-only path below.
                    if (user_email.length() == 0) {
                        RVSLog.logError("WRUA", String.format(
                                "no email webReg.response = \"%s\"",
                                StringEx.strDef(webReg_response, "(null)")));
                        return false;
                    }
                    // Email-only path: old login info is dropped first, then the trimmed email is
                    // stored with an empty password.
                    if (user_pwd.length() == 0) {
                        // no user_pwd in result - reg only with email/store and exit
                        BaseActivity.dropLastUserAndAutoLoginInfo(
                                "webReg.storeEmailAndExit");
                        String user_email_trimmed = StringEx.trimStr(user_email);
                        // store the email as login with an empty password
                        BaseActivity.storeAutoLoginInfo(true,
                                user_email_trimmed, "", 0,
                                "", "");
                        // The log carries the email and a password length of 0, never a password
                        // value.
                        RVSLog.logWarning("WRUA", String.format(
                                "webReg.email_store registration completed! email=%s pwd_length=0",
                                user_email_trimmed));
                        // An empty `Intent` with `RESULT_OK` tells the caller that registration
                        // completed.
                        Intent result = new Intent();
                        setResult(Activity.RESULT_OK, result);
                        finish();
                        return true;
                    }
                    // store a login/password to enter in the app in future
                    BaseActivity.dropLastUserAndAutoLoginInfo(
                            "webReg.storeLoginPasswordAndExit");
                    String user_email_trimmed = StringEx.trimStr(user_email);
                    String user_pwd_trimmed = StringEx.trimStr(user_pwd);
                    // Both values are trimmed before storing, so "  a@b  " is saved as "a@b".
                    BaseActivity.storeAutoLoginInfo(true,
                            user_email_trimmed, user_pwd_trimmed, 0,
                            "", "");
                    // Only the password's length is logged, not its text.
                    RVSLog.logWarning("WRUA", String.format(
                            "webReg.login/pwd_store registration completed! email=%s pwd_length=%d",
                            user_email_trimmed, user_pwd_trimmed.length()));
                    Intent result = new Intent();
                    setResult(Activity.RESULT_OK, result);
                    finish();
                    return true;
                } catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError("WRUA", String.format(
                            "!!! except webReg.register_user = \"%s\"",
                            StringEx.strDef(webReg_response, "(null)")), e);
                    return false;
                }
            }
        };
    }
}
