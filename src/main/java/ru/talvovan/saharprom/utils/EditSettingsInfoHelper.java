/*
 * Prepares the request URL for fetching an element's settings info, parses the JSON reply into a
 * string map, and builds the settings web page URL from that reply. The request URL is a template
 * whose item id and type placeholders are filled in from the element.
 */
package ru.talvovan.saharprom.utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class EditSettingsInfoHelper
{
    public static final String URL_KEY_VALUE = "settings_href";
    public static final String RESULT_KEY_VALUE = "result";

    public static String prepareUrlForGetEditSettingsInfo(Element element)
    {
        // A null element yields null instead of a URL.
        if (element == null)
            return null;

        String baseUrl = null;
        String url = null;
        baseUrl = TalvovanUsedWebLinks.getUrlForEditSettings();

        try
        {
            url = RVS.prepareUrlForTalvovan(baseUrl);
            url = url.replace("__ITEM_ID__", String.valueOf(element.getId()));
            // Category 2 maps to "user" and any other category to "group"; for example id 42 in
            // category 2 fills "__ITEM_ID__" with "42" and "__ITEM_TYPE__" with "user".
            String elemType = element.getCatId() == 2 ? "user" : "group";
            url = url.replace("__ITEM_TYPE__", elemType);
        }
        catch (Exception e)
        {
            return null;
        }

        return url;
    }

	public static HashMap<String, String> parseResponse(String response)
	{
		HashMap<String, String> params = new HashMap<>();
		try
		{
			JSONObject object = new JSONObject(response);
			// Missing keys become empty strings, and the result is lower-cased so callers can
			// compare it without regard to case.
			params.put(RESULT_KEY_VALUE, JsonEx.getString(object, RESULT_KEY_VALUE,"").toLowerCase());
			params.put(URL_KEY_VALUE, JsonEx.getString(object, URL_KEY_VALUE, ""));
		}
		catch (JSONException e)
		{
			RVSLog.logError("ESIH", "get edit settings info parseResponse()=" + response, e);
			// On malformed JSON the map carries an "error" entry, which callers can check for.
			params.put("error", "Неправильный формат ответа");
		}

		return params;
	}

	/**
	 *
	 * @param url	ссылка settings_href из ответа API
	 * @return
	 * 		url на веб-страницу настроек с токеном авторизации (если нужен) и параметром hide_left_side=1,
	 * 		либо null, если url пустой
	 */
	public static String getUrlForEditSettings(String url)
	{
		if (StringEx.isStringEmpty(url))
			return null;

		// The auth token is added before RVS preparation, and hide_left_side=1 is appended last.
		url = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.addAuthTokenParamIfNeeded(url));
        return StringEx.addParamToUrl(url,"hide_left_side", "1");
	}
}
