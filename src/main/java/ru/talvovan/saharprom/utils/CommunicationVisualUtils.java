/*
 * Maps contact-channel type names to integer codes and those codes to composed image-resource
 * strings, and fetches per-channel online flags for a user. getCommunicationTypeFromStr feeds
 * getResName. The nested task builds its URL with prepareUrlForGetCommunicationOnlineStatuses,
 * performs a GET, and turns the JSON body into a key-to-"true"/"false" map with parseResponse. It
 * posts that map through RVSHandler when the map is non-empty. The static helpers keep no shared
 * state; only a task instance holds a map between its steps.
 */
package ru.talvovan.saharprom.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class CommunicationVisualUtils {
	public static final int COMMUNICATION_EMAIL = 0;
	public static final int COMMUNICATION_FACEBOOK_MESSENGER = 1;
	public static final int COMMUNICATION_FACEBOOK = 2;
	public static final int COMMUNICATION_FAX = 3;
	public static final int COMMUNICATION_ICQ = 4;
	public static final int COMMUNICATION_INSTAGRAM = 5;
	public static final int COMMUNICATION_MOBILE = 6;
	public static final int COMMUNICATION_PHONE = 7;
	public static final int COMMUNICATION_SKYPE = 8;
	public static final int COMMUNICATION_TAMTAM = 9;
	public static final int COMMUNICATION_TELEGRAM = 10;
	public static final int COMMUNICATION_TWITTER = 11;
	public static final int COMMUNICATION_VIBER = 12;
	public static final int COMMUNICATION_VK = 13;
	public static final int COMMUNICATION_WHATSAPP = 14;
	public static final int COMMUNICATION_YOUTUBE = 15;
	public static final int COMMUNICATION_ZOOM = 16;
	public static final int COMMUNICATION_ODNOKLASSNIKI = 17;
	/**
	 * Codes 0 to 17 are consecutive. 42 is kept for a non-empty name that matches no known type,
	 * while an empty name gets -1 from getCommunicationTypeFromStr.
	 */
	public static final int COMMUNICATION_UNKNOWN = 42;

	public static int getCommunicationTypeFromStr(String commntTypeS){
		// Lowercasing makes matching case-insensitive, so "Telegram" and "TELEGRAM" both return
		// 10.
		commntTypeS = StringEx.strDef(commntTypeS, "").toLowerCase();
		switch (commntTypeS) {
			case "email":
				return COMMUNICATION_EMAIL;
			case "facebook_messenger":
				return COMMUNICATION_FACEBOOK_MESSENGER;
			case "facebook":
				return COMMUNICATION_FACEBOOK;
			case "fax":
				return COMMUNICATION_FAX;
			case "icq":
				return COMMUNICATION_ICQ;
			case "instagram":
				return COMMUNICATION_INSTAGRAM;
			case "mobile":
				return COMMUNICATION_MOBILE;
			case "phone":
				return COMMUNICATION_PHONE;
			case "skype":
				return COMMUNICATION_SKYPE;
			case "tamtam":
				return COMMUNICATION_TAMTAM;
			case "telegram":
				return COMMUNICATION_TELEGRAM;
			case "twitter":
				return COMMUNICATION_TWITTER;
			case "viber":
				return COMMUNICATION_VIBER;
			case "vk":
				return COMMUNICATION_VK;
			case "whatsapp":
				return COMMUNICATION_WHATSAPP;
			case "youtube":
				return COMMUNICATION_YOUTUBE;
			case "zoom":
				return COMMUNICATION_ZOOM;
			case "odnoklassniki":
				return COMMUNICATION_ODNOKLASSNIKI;
			default:
				// Only a non-empty unmatched name counts as unknown (42). An empty string falls
				// through to -1, which matches no case in getResName and so yields just the base
				// image string.
				if (commntTypeS.length() > 0){
					return COMMUNICATION_UNKNOWN;
				}

				break;
		}

		return -1;
	}

	/** Returns resName of communication */
	public static String getResName(String commntTypeS, boolean isOnline){
		return getResName(getCommunicationTypeFromStr(commntTypeS), isOnline);
	}

	/**
	 * Builds the result by appending, in order, a fixed base, the type's resource name, "_color"
	 * when online, "_new", and an online-status overlay part when online; each part goes through
	 * strDef with an empty default. For example, COMMUNICATION_EMAIL with isOnline true gives the
	 * base followed by ";vmg_info_email_color_new;vmg_base_net_statuses_online*scale=2f*ALIGN=BR".
	 */
	public static String getResName(int commntType, boolean isOnline){
		String resourceName = null;
		String resourceSuffix = isOnline ? "_color" : null;
		String resourceSuffix2 = isOnline ? ";vmg_base_net_statuses_online*scale=2f*ALIGN=BR" : null;
		String resourceGradientColorNameNew = "_new";
		switch (commntType) {
			case COMMUNICATION_EMAIL:
				resourceName = ";vmg_info_email";
				break;
			case COMMUNICATION_FACEBOOK_MESSENGER:
				resourceName = ";vmg_info_facebook_messenger";
				break;
			case COMMUNICATION_FACEBOOK:
				resourceName = ";vmg_info_facebook";
				break;
			case COMMUNICATION_FAX:
				resourceName = ";vmg_info_fax";
				break;
			case COMMUNICATION_ICQ:
				resourceName = ";vmg_info_icq";
				break;
			case COMMUNICATION_INSTAGRAM:
				// Online Instagram uses a name that already ends in "_color_new" and lacks the
				// "vmg_" prefix, so the separate "_color" and "_new" parts are cleared here rather
				// than appended a second time.
				if (isOnline) {
					resourceName = ";info_instagram_color_new";
					resourceGradientColorNameNew = null;
					resourceSuffix = null;
				} else {
					resourceName = ";vmg_info_instagram";
				}
				break;
			case COMMUNICATION_MOBILE:
				resourceName = ";vmg_info_mobile";
				break;
			case COMMUNICATION_PHONE:
				resourceName = ";vmg_info_phone";
				break;
			case COMMUNICATION_SKYPE:
				resourceName = ";vmg_info_skype";
				break;
			case COMMUNICATION_TAMTAM:
				resourceName = ";vmg_info_tamtam";
				break;
			case COMMUNICATION_TELEGRAM:
				resourceName = ";vmg_info_telegram";
				break;
			case COMMUNICATION_TWITTER:
				resourceName = ";vmg_info_twitter";
				break;
			case COMMUNICATION_VIBER:
				resourceName = ";vmg_info_viber";
				break;
			case COMMUNICATION_VK:
				resourceName = ";vmg_info_vk";
				break;
			case COMMUNICATION_WHATSAPP:
				resourceName = ";vmg_info_whatsapp";
				break;
			case COMMUNICATION_YOUTUBE:
				resourceName = ";vmg_info_youtube";
				break;
			case COMMUNICATION_ZOOM:
				resourceName = ";vmg_info_zoom";
				break;
			case COMMUNICATION_ODNOKLASSNIKI:
				resourceName = ";vmg_info_odnoklassniki";
				break;
			case COMMUNICATION_UNKNOWN:
				resourceName = ";vmg_info_unknown";
				break;
		}

		// A code with no case, such as -1 from an empty name, leaves resourceName null, and only
		// the base string is returned.
		if (resourceName != null){
			StringBuilder sb = new StringBuilder();
			sb.append(StringEx.strDef("$user_image;@drawable;vmg_empty_scale=2.25f", ""));
			sb.append(StringEx.strDef(resourceName, ""));
			sb.append(StringEx.strDef(resourceSuffix, ""));
			sb.append(StringEx.strDef(resourceGradientColorNameNew, ""));
			sb.append(StringEx.strDef(resourceSuffix2, ""));
			return sb.toString();
		}

		return "$user_image;@drawable;vmg_empty_scale=2.25f";
	}

	/**
	 * Returns null for a non-positive user id, or when any step inside the try throws, for example
	 * a null string reaching replace. The task below treats a null or empty result as a reason to
	 * skip the request.
	 */
	public static String prepareUrlForGetCommunicationOnlineStatuses(int userId) {
		if (userId <= 0) {
			return null;
		}

		String sURL = TalvovanUsedWebLinks.getUrlForCommunicationsOnlineStatuses();

		try {
			sURL = RVS.prepareUrlForTalvovan(sURL);
			// The user id fills the "__USER_STATUS_GUID__" placeholder. This runs after
			// prepareUrlForTalvovan, so that call sees the placeholder unchanged.
			sURL = sURL.replace("__USER_STATUS_GUID__", String.valueOf(userId));
		} catch (Exception e) {
			return null;
		}

		return sURL;
	}

	/**
	 * Expects a body shaped like {"status":{"fields":{"<key>":{"is_online":true}}}} and returns
	 * each key mapped to "true" or "false". A missing "status" or "fields" object gives an empty
	 * map. A body that fails to parse leaves an "error" entry with a user-facing message, so the
	 * result is non-empty even then.
	 */
	public static HashMap<String, String> parseResponse(String data) {
		HashMap<String, String> res = new HashMap<>();

		try {
			JSONObject jRoot = new JSONObject(data);
			JSONObject status = JsonEx.getJSONObjectDef(jRoot, "status", null);
			if (status == null) {
				return res;
			}

			JSONObject fields = JsonEx.getJSONObjectDef(status, "fields", null);
			if (fields == null) {
				return res;
			}

			Iterator<String> iter = fields.keys();
			if (iter == null) {
				return res;
			}

			while (iter.hasNext()) {
				// The inner try confines a failure to one key: it is logged, the loop moves on,
				// and entries already added are kept.
				try {
					String key = iter.next();
					if (StringEx.isStringEmpty(key)) {
						continue;
					}

					JSONObject statusInfo = JsonEx.getJSONObjectDef(fields, key, null);
					if (statusInfo == null) {
						continue;
					}

					boolean isOnline = false;
					// If reading "is_online" throws, the flag stays false and the key is still
					// recorded, as "false".
					try {
						isOnline = JsonEx.getBoolean(statusInfo, "is_online", false);
					} catch (Exception ignored) {
						RVSLog.logExceptStackTrace(ignored);
					}

					res.put(key, isOnline ? "true" : "false");
				} catch (Exception e1) {
					RVSLog.logExceptStackTrace(e1);
				}

			}
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("CVU", "get communication statuses info parseResponse()=" + data, e);
			res.put("error", "Неправильный формат ответа");
		}

		return res;
	}

	/**
	 * onPreExecute clears the map, doInBackground fills it from one request for userId, and
	 * onPostExecute posts it.
	 */
	public static class getCommunicationOnlineStatusesForUserAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {
		private HashMap<String, String> communicationOnlineStatuses;
		private int userId;

		public getCommunicationOnlineStatusesForUserAsyncTask(int userId) {
			this.communicationOnlineStatuses = new HashMap<>();
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {
			communicationOnlineStatuses.clear();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Every failure in doInBackground returns before the map is filled, so nothing is
			// posted then. A malformed body is still posted, because parseResponse returns its
			// "error" entry.
			if (communicationOnlineStatuses.size() > 0) {
				// The user id travels as the first integer argument and the second is fixed at 0;
				// the task's own map instance is handed over.
				RVSHandler.post(RVSHandler.RM_USER_COMMUNICATION_STATUSES_UPDATE, userId, 0, communicationOnlineStatuses);
			}
		}


		@Override
		protected Void doInBackground(Void... params) {
			try {
				String sURL = prepareUrlForGetCommunicationOnlineStatuses(userId);
				if (StringEx.isStringEmpty(sURL)) {
					return null;
				}
				URL url = new URL(sURL);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				UrlConnectionUtils.addUserAgentToUrlConnection(connection);
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);

				int response_code = connection.getResponseCode();
				// Any status other than 200 is logged together with the response headers, and the
				// task ends with no statuses.
				if (response_code != HttpURLConnection.HTTP_OK) {
					RVSLog.logError("CVU", String.format("error getting communication status info response_code=%s url=%s", response_code, sURL));
					RVSLog.logHeaders(connection);
					return null;
				}

				String response = StringEx.readStream(connection.getInputStream());
				if (response.length() == 0) {
					RVSLog.logError("CVU", String.format("error getting communication status info empty response, url=%s", sURL));
					RVSLog.logHeaders(connection);
					return null;
				}

				// Clearing again right before putAll keeps only this response's entries in the
				// map.
				communicationOnlineStatuses.clear();
				HashMap<String, String> allCommunicationsInfo = parseResponse(response);
				communicationOnlineStatuses.putAll(allCommunicationsInfo);
			} catch (Exception ignored) {

			}

			// Exceptions anywhere in the try are dropped without logging, leaving the map as it
			// stood before the failing step.
			return null;
		}
	}
}
