/*
 * Web-app activity whose ajax response handler expects JSON describing a created community
 * element. It checks error_text, then element.minitel, name, content and date. On success it
 * updates the local Element, stores it through CatalogSubscr, refreshes its presentity and closes
 * the screen. Each validation failure logs the full response, shows a long Toast and returns
 * false.
 */
package ru.talvovan.saharprom;

import android.widget.Toast;

import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.WebAppUrlController;
import ru.talvovan.saharprom.subscr.CatalogSubscr;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {
	
	private static final String TAG = "WABOCA";	

	@Override
	public String getActivityCurrentStateDescription() {
		return String.format("WebAddTalvovanOrgCommunityActivity>%s", super.getActivityCurrentStateDescription());
	}	
	
	public void displayError(String errMessage) {
		// Empty messages produce no Toast at all.
		if (StringEx.isStringEmpty(errMessage)) return;
		try {
			// A failure while showing the Toast is logged twice, as a stack trace and as a tagged
			// error, and is not rethrown.
			Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			RVSLog.logExceptStackTrace(ex);
			RVSLog.logError(TAG, "displayError except", ex);
		}
	}
	
	@Override
	public WebAppUrlController.AjaxResponseHandlerInterface getAjaxResponseHandlerInterface() {
		return new WebAppUrlController.AjaxResponseHandlerInterface() {
			@Override
			public boolean doHandleAjaxResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					String errorText = JsonEx.getString(json, "error_text", null);
					// error_text must be present. An empty value means success, and any other text
					// is shown to the user unchanged.
					if (errorText == null) {
						RVSLog.logError(TAG, "no error_text in response=" + response);
						displayError("Неправильный формат ответа");
						return false;
					} else if (errorText.length() > 0) {
						displayError(errorText);
						RVSLog.logError(TAG, "error_text=" + errorText);
						return false;
					}					
					JSONObject j = JsonEx.getJSONObjectDef(json, "element", null);
					if (j == null) {
						RVSLog.logError(TAG, "no element in response=" + response);
						displayError("Неправильный формат ответа");
						return false;
					}
					String bizID = JsonEx.getString(j, "minitel", null);
					if (bizID == null) {
						RVSLog.logError(TAG, "no minitel in response=" + response);
						displayError("Неправильный формат ответа");
						return false;
					}
					// The minitel value is resolved to a local Element. A null result means the id
					// is not recognized, which is treated as a format error.
					Element element = Element.getElementFromTalvovanId(bizID);
					if (element == null) {
						RVSLog.logError(TAG, "wrong minitel in response=" + response);
						displayError("Неправильный формат ответа");
						return false;
					}
					// name may be empty, but content must be non-empty for the response to be
					// accepted.
					final String name = JsonEx.getString(j, "name", "");
					final String content = JsonEx.getString(j, "content", "");
					if (content.length() == 0) {
						RVSLog.logError(TAG, "no content in response=" + response);
						displayError("Неправильный формат ответа");
						return false;
					}
					// strToInt gets -1 as its fallback, so that fallback and any other negative
					// value are rejected below.
					final int eventDT = StringEx.strToInt(JsonEx.getString(j, "date", ""), -1);
					if (eventDT < 0) {
						RVSLog.logError(TAG, "wrong date in response=" + response);
						displayError("Неправильный формат ответа");
						return false;
					}
					// The in-memory element is updated first, then the database row is written
					// with the same name, content and date, then the presentity is refreshed from
					// that local state.
					element.setContent(name, content, 0);
					CatalogSubscr.addElementToDb(element.getId(), element.getCatId(), name, content, eventDT, true);
					ForumPresentityHandler.alterPresentityFromLocalInfo(element, true);

					// The activity closes only after every field has validated and been stored.
					finish();
					return true;
					
				} catch (Exception ex) {
					// Exceptions such as malformed JSON are only logged together with the
					// response. Unlike the validation failures, no Toast is shown, and the handler
					// returns false.
					RVSLog.logExceptStackTrace(ex);
					RVSLog.logError(TAG, String.format("!!! except WebAddTalvovanOrgCommunityActivity.parseJson = \"%s\"", StringEx.strDef(response, "(null)")), ex);
				}
				return false;
			}
		};

	}
	

}
