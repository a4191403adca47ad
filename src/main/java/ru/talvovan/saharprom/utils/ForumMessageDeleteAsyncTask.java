/*
 * Asks the server, through one HTTP GET, to delete a forum message or a news or repost item, then
 * on success removes it locally and posts the outcome. onPreExecute shows modal progress and
 * resets the result fields; doInBackground builds the URL, calls the server and parses the JSON
 * into those fields and errorText; onPostExecute reads them. A null errorText is the success
 * signal shared across the three steps, and the modal progress is closed in a finally block.
 */
package ru.talvovan.saharprom.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.ustr.StringEx;

public class ForumMessageDeleteAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {
	public final static String TAG = "FMDAT";
	
	/**
	 * A positive talvovanPostId with a news or repost type takes priority; otherwise serverId and
	 * msgNo identify the message.
	 */
	public ForumMessageDeleteAsyncTask(Element forumElement, int talvovanPostId, int serverId, int msgNo, String postType) {
		this.forumElement = forumElement;		
		this.talvovanId = talvovanPostId;		
		this.serId = serverId;
		this.numId = msgNo;
		this.postType = postType;
	}

	/**
	 * Joins a fixed prefix with a UTC timestamp string.
	 */
	private String getBoundaryString() {
		SimpleDateFormat spf = new SimpleDateFormat("mmddyyyyhhmmssSSS");
		spf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date now = new Date();
		return String.format("%s%s", "RVSCenterForumsDeleteMessageTask", spf.format(now));
	}
	
	
	public Element forumElement;
	
	public int talvovanId;
	public int serId;
	public int numId;
	public String errorText = null;	
	public String postType = null;
	
	
	private int resultPostId;
	private int resultSerId;
	private int resultNumId;
	private boolean deletingNews;
	
	
	/**
	 * A non-empty error_text sets errorText, but the deleted_message ids are still read when
	 * present; a missing deleted_message or bad JSON sets a format error instead. Absent ids
	 * default to -1.
	 */
	public void parseResponse(String resultStr) {
		try {
			JSONObject jResults = new JSONObject(resultStr);
			String errorStr = JsonEx.getString(jResults, "error_text", "");
			if(errorStr.length() > 0) {				
				errorText = errorStr;		
			}
			
			JSONObject jMsgRez = JsonEx.getJSONObjectDef(jResults, "deleted_message", null);
			if(jMsgRez == null) {
				errorText = "Неправильный формат ответа";
				return;
			}
			resultPostId = JsonEx.getInt(jMsgRez, "talvovan_post_id", -1);
			resultSerId = JsonEx.getInt(jMsgRez, "server_id", -1);
			resultNumId = JsonEx.getInt(jMsgRez, "msg_no", -1);										
		} catch(Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("CBCNA", "error parseResponse()=" + resultStr, e);
			errorText = "Неправильный формат ответа";
		}
	}
	

	@Override
	protected Void doInBackground(Void... v) {		
		String urlStr = "";
		try {									
			getBoundaryString();

			urlStr = TalvovanUsedWebLinks.getUrlForTalvovanForumMessageDelete();				

			boolean invalidated = false;
			// The type is compared in lowercase; only news or repost use post_id, and any other
			// type falls through to the msg_no and server_id pair.
			if(talvovanId > 0 && postType != null) { 	
				String postTypeLower = postType.toLowerCase();
				if(postTypeLower.equals("news") || postTypeLower.equals("repost")) {
					urlStr = String.format("%s&post_id=%d&post_type=%s", urlStr, talvovanId, postTypeLower);
					deletingNews = (postTypeLower.equals("news"));
					invalidated = true;
				}
			}

			// Zero is accepted here for both numbers, while talvovanId must be positive.
			if(invalidated == false && serId >= 0 && numId >= 0) {
				urlStr = String.format("%s&msg_no=%d&server_id=%d", urlStr, numId, serId);
				invalidated = true;
			}

			if(invalidated == false) {
				errorText = "Нет данных о сообщении";
				return null;
			}

			urlStr = RVS.prepareUrlForTalvovan(urlStr);

			URL url = new URL(urlStr);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();	                	
			UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);	                	
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches (false);

			// Any status other than 200 counts as a failure; the status, URL and response headers
			// are logged.
			int responseCode = urlConnection.getResponseCode();
			if(responseCode != 200) {
				errorText = "Неправильный ответ от сервера";
				RVSLog.logError(TAG, String.format("response_code=%d url=%s error=%s", 
						responseCode, urlStr, errorText));
				RVSLog.logHeaders(urlConnection);
				return null;
			}

			InputStream inputStream = urlConnection.getInputStream();
			String resp = StringEx.readStream(inputStream);
			parseResponse(resp);
			
			// A server or format error returns before the id check.
			if(errorText != null) {
				return null;
			}				

			if(resultPostId >= 0 || serId >= 0 || numId >= 0) {
				//OK - все норм
			}
			else {
				errorText = "Нет данных о сообщении";
			}

		} catch (IOException e) {
			// Network failures get a message built by NClient from the given suffix.
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError(TAG, String.format("Error sending forum message - post url=%s", urlStr), e);
			errorText = NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");			
		}

		return null;
	}
	
	
	@Override
	protected void onPreExecute() {
		HardJobProgress.modalJobStarted("Удаление сообщения...");
		errorText = null;
		
		resultPostId = -1;
		resultSerId = -1;
		resultNumId = -1;
		deletingNews = false;
	}

	@Override
	protected void onPostExecute(Void rez) {		
		try {
			
			// Local deletion uses the ids the server echoed back, so -1 is passed for any id the
			// server left out.
			if(errorText == null) {
				ForumSubscr.deleteMessageWithoutSend(forumElement, resultPostId, resultSerId, resultNumId, deletingNews);
			}
		
			// The result is posted on both success and failure; receivers tell them apart by
			// whether errorText is null.
			RVSHandler.post(RVSHandler.RM_FORUM_MESSAGE_DELETE_RESULT, 0, 0, new ForumMessageDeleteResult(forumElement, errorText));
		} finally {
			HardJobProgress.modalJobDone();
		}
	}	


	public static class ForumMessageDeleteResult {
		public ForumMessageDeleteResult(Element forumElement,	String errorText) {
			this.forumElement = forumElement;
			this.errorText = errorText;
		}
		
		public Element forumElement;
		public String errorText;	
	}
}
