/*
 * Sends a GET request that adds or removes a forum subscription, or installs or removes an
 * application, for a catalog element, and reports the result on the activity. Each static entry
 * point fills the __SUBJECT_ID__, __TYPE__ and __FOLLOW_VALUE__ placeholders of a link, chooses
 * the user texts and starts an httpTalvovanEntitySubscriptionTask. The task runs the request in
 * doInBackground and records any failure in errorText. onPostExecute then either shows that error
 * or updates the local subscription state and runs the success callback. errorText is reset in
 * onPreExecute and is the state the background step hands to the UI step.
 */
package ru.talvovan.saharprom.utils;

import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.saharprom.ustr.StringEx;

/*
 * Подписка/отписка на форуме (использование) или приложении (установка/удаление)
 */
public class ChangeTalvovanEntitySubscriptionController {
	//----------------------------
	final static public String TAG_FOR_LOG = "CBESC";
	//----------------------------

	// запрос на изменение подписки
	public static class httpTalvovanEntitySubscriptionTask extends AsyncTaskWithValidate<Void, Void, Void> {

		/**
		 * Link with all placeholders already filled; it is also repeated in log messages.
		 */
		private String url; //  полный URL для запроса
		private BaseActivity activity;
		private String errorText = ""; // ошибка от функции
		/**
		 * Caption for the modal progress indicator; null or empty means no progress is started.
		 */
		private String modalJobCaption = "";
		private String errorFromServer = "";
		/**
		 * Used only inside log messages to identify the subject, for example "talvovan_id=...".
		 */
		private String userInfo = "";
		private String dialogCaption = ""; // заголовок диалога с ошибкой
		private String failedText = ""; // текст, если действие не выполнено
		private String alreadyValidSubsription = ""; // текст, если уже подписаны
		private String successText = ""; // текст, если все выполнено
		private Runnable doOnSuccess = null;
		/**
		 * When true, an error is shown as a Toast with the raw errorText instead of a dialog.
		 */
		private boolean silentError = false;

		/**
		 * elem and addSubscription are passed to ForumPresentityHandler only after a successful
		 * request.
		 */
		private Element elem; // информация об абоненте
		private boolean addSubscription; // true - добавить подписку, иначе - удалить

		public httpTalvovanEntitySubscriptionTask(BaseActivity actvt, String u, String jobCaption, String userInf,
										String caption, String failedTxt, String alreadyValidSubscriptionTxt,
										String successTxt, Runnable doOnSucc, boolean silentErr,
										Element elem, boolean addSubscription){
			activity = actvt;
			url = u;
			modalJobCaption = jobCaption;
			userInfo = userInf;
			// Each text goes through StringEx.strDef with a default, so the four texts below
			// always have a value even when the caller passes none.
			dialogCaption = StringEx.strDef(caption, "Ошибка");
			failedText = StringEx.strDef(failedTxt, "Не удалось выполнить действие");
			alreadyValidSubsription = StringEx.strDef(alreadyValidSubscriptionTxt, "Состояние не изменилось");
			successText = StringEx.strDef(successTxt, "Действие выполнено");
			doOnSuccess = doOnSucc;
			silentError = silentErr;

			this.elem = elem;
			this.addSubscription = addSubscription;
		}

		@Override
		public boolean isVisualActivityValid() {
			// Checked both before the request and before any UI work, because the activity may be
			// gone by the time the task runs or finishes.
			return BaseActivity.isActivityValid(activity);
		}

		@Override
		protected void onPreExecute() {
			errorText = "";
			errorFromServer = "";
		}

		/**
		 * Returns "status" and "error", with JsonEx supplying "" for a missing key; on unparsable
		 * input only "error" is set, so a later "status" lookup yields null.
		 */
		public HashMap<String, String> parseResponse(String fileStr) {
			// выдернуть ключи ошибки или сообщения
			HashMap<String, String> hmap = new HashMap<String, String>();
			try {
				JSONObject parsedJSON = new JSONObject(fileStr);
				hmap.put("status", JsonEx.getString(parsedJSON, "status", ""));
				hmap.put("error", JsonEx.getString(parsedJSON, "error", ""));
			} catch (Exception ex) {
				RVSLog.logExceptStackTrace(ex);
				RVSLog.logError(TAG_FOR_LOG, "subscribe error parseResponse()=" + fileStr, ex);
				hmap.put("error", "Неправильный формат ответа");
			}
			return hmap;
		}

		@Override
		protected Void doInBackground(Void... aurl) {
			// With no valid activity the request is skipped; errorText stays empty and
			// onPostExecute also returns early.
			if (!isVisualActivityValid()) return null;
			if (modalJobCaption != null && modalJobCaption.length()>0)
				HardJobProgress.modalJobStarted(modalJobCaption);
			try {
				URL url2 = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) url2.openConnection();
				UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);
				urlConnection.setRequestMethod("GET");
				urlConnection.setUseCaches(false);

				// getResponseCode can throw IOException, which is handled by the catch below like
				// any other network failure.
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String fileStr = StringEx.readStream(urlConnection.getInputStream());
					if (fileStr.length() == 0) {
						errorText = "Не удалось получить ответ от сервера";
						RVSLog.logError(TAG_FOR_LOG, String.format("error subscribing %s, empty response, url=%s", userInfo, url));
						RVSLog.logHeaders(urlConnection);
					} else {
						// data processing
						HashMap<String, String> hmap = parseResponse(fileStr);
						String statusKey = hmap.get("status");
						// A null status comes from unparsable JSON and an empty one from a missing
						// key; both are reported as an unknown format, and the parse message is
						// dropped.
						if (statusKey == null || statusKey.length() == 0) {
							errorText = "Неизвестный формат ответа";
							RVSLog.logError(TAG_FOR_LOG, String.format("error subscribing %s, url=%s, wrong json=%s", userInfo, url, fileStr));
						} else if (statusKey.equals("false")) {
							errorText = StringEx.strDef(hmap.get("error"), failedText);
							RVSLog.logError(TAG_FOR_LOG, String.format("error subscribing %s status false, url=%s, error=%s, json=%s", userInfo, url, errorText, fileStr));
						}
					}
				} else {
					errorText = "Ошибка соединения с сервером";
					RVSLog.logError(TAG_FOR_LOG, String.format("error subscribing %s code=%d url=%s", userInfo, responseCode,url));
					RVSLog.logHeaders(urlConnection);
				}
			} catch (IOException ioex) {
				RVSLog.logExceptStackTrace(ioex);
				RVSLog.logError(TAG_FOR_LOG, String.format("exception subscribing %s, url=%s", userInfo, StringEx.strDef(url, "null")), ioex);
				errorText = "Ошибка" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
			} finally {
				// Runs after success, error or exception, so the modal job ends even when the
				// request throws; it also runs when no caption started one.
				HardJobProgress.modalJobDone();
			}
			return null;
		}

		/**
		 * Matching is case-insensitive because the text is lowercased first. A null or empty input
		 * is returned unchanged. Any other non-empty text is logged and replaced by a generic
		 * message.
		 */
		public String invalidateErrorText(String errorsFromServerOrEmpty) {
			// заменить ошибку сервера на понятный пользователю текст
			String errorMsg = errorsFromServerOrEmpty;

			if (errorMsg != null && errorMsg.length() != 0) {
				errorMsg = errorMsg.toLowerCase();
				if (errorMsg.contains("invalid user")) {
					errorMsg = "Неверно задан пользователь";
				} else if (errorMsg.contains("you already following")) { // пользователь уже подписан
					errorMsg = alreadyValidSubsription;
				} else {
					RVSLog.logError(TAG_FOR_LOG, String.format("invalidateErrorText > %s", errorMsg));
					errorMsg = "Неизвестная ошибка";
				}
			}
			return errorMsg;
		}

		@Override
		protected void onPostExecute(Void lt) {
			if (!isVisualActivityValid())
				return;
			// A non-empty errorText means failure; only the dialog branch maps it through
			// invalidateErrorText.
			if (errorText.length() > 0) {
				if (silentError) {
					Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
				} else {
					activity.showErrorDialog(dialogCaption, invalidateErrorText(errorText));
				}
			} else {
				// The local subscription state is updated before the caller's callback, so the
				// callback already sees the new state.
				ForumPresentityHandler.alterPresentityFromLocalInfo(elem, addSubscription);
				if (doOnSuccess != null)
					doOnSuccess.run();
			}
		}
	}

	static public void changeForumSubscription
	// подписаться/отписаться на форуме
	(

			final Element elem // информация об абоненте
			, final BaseActivity activity // активность, чтобы показать ошибку
			, String baseUrl // url для изменения подписки, с тэгами __SUBJECT_ID__, __TYPE__, __FOLLOW_VALUE__; если пуст - берется ссылка по умолчанию
			, boolean addSubscription // true - подписаться, false - удалить подписку
			// jobCaption - текст, который будет показываться в диалоге прогресса и в заголовке диалога с ошибкой; = null, если не подключаем диалог
			, String jobCaption
			// doOnSuccess - если не нулл, то действие, которое нужно сделать, если удалось подписаться / отписаться
			, final Runnable doOnSuccess
			// silentError - true, если не диалог для ошибки, а просто часть инфо об ошибке через Toast
			, final boolean silentError

	) {
		//----------------------------
		if (elem == null)
			return;
		//----------------------------

		String url;
		// A null or empty baseUrl falls back to the default forum link; if that is also missing,
		// nothing is sent and nothing is shown.
		if (baseUrl == null || baseUrl.length() == 0)
			url = TalvovanUsedWebLinks.getUrlForumChangeSubscription();
		else
			url = baseUrl;

		if (url == null || url.length() == 0)
			return;


		//----------------------------
		// формируем ссылку
		url = url.replace("__SUBJECT_ID__", String.valueOf(elem.getId()));

		String presentityType; // тип абонента
		int subscriberTypeId = elem.getCatId();
		// Category mapping: 1 is "company", 2 is "user", and any other id, for example 5, is
		// "group".
		switch (subscriberTypeId) {
			case 1:
				presentityType = "company";
				break;
			case 2:
				presentityType = "user";
				break;
			default:
				presentityType = "group";
				break;
		}
		url = url.replace("__TYPE__", presentityType);
		// For id 42, category 2 and addSubscription true, the placeholders become 42, "user" and
		// 1.
		url = url.replace("__FOLLOW_VALUE__", String.valueOf(addSubscription ? 1 : 0));
		//----------------------------

		url = RVS.prepareUrlForTalvovan(url);

		String failText; // текст, если не удалось довыполнить действие
		String alreadyValid; // текст, если уже подписаны / удалены
		String okPostfixCaption; // текст, если выполнено до конца
		if (addSubscription) { // если надо было подписаться
			failText = "Не удалось подписаться";
			alreadyValid = "Подписка уже есть";
			okPostfixCaption = "Подписка добавлена";
		} else {
			failText = "Не удалось отписаться";
			alreadyValid = "Подписка уже удалена";
			okPostfixCaption = "Подписка удалена";
		}

		// jobCaption serves as both the progress caption and the error dialog title; when it is
		// null, no progress is shown and the title falls back to the default.
		ChangeTalvovanEntitySubscriptionController.httpTalvovanEntitySubscriptionTask task = new ChangeTalvovanEntitySubscriptionController.httpTalvovanEntitySubscriptionTask(activity, url, jobCaption, "talvovan_id=" + elem.getTalvovanId(), jobCaption, failText, alreadyValid, okPostfixCaption, doOnSuccess, silentError, elem, addSubscription);
		task.execute();
	}

	static public void changeApplicationSubscription
	(
		final Element appInfo, // информация о приложении
		final BaseActivity activity, // активность, чтобы показать ошибку
		boolean addInstallation, // true - установить, иначе - удалить
		String errorHeader, // заголовок окна, если ошибка
		boolean silentError

	) {
		if (appInfo == null) {
			return;
		}
		//----------------------------
		String url = TalvovanUsedWebLinks.getUrlAppChangeSubscription();
		// A null link shows an error dialog instead of returning silently as the forum path does.
		if (url == null) {
			BaseActivity.showErrorDialog(activity, "Установить приложение", "Нет ссылки");
			return;
		}
		//----------------------------
		// формируем ссылку
		url = url.replace("__SUBJECT_ID__", String.valueOf(appInfo.getId()));

		String presentityType; // тип абонента
		int subscriberTypeId = appInfo.getCatId();
		switch (subscriberTypeId) {
			case 1:
				presentityType = "company";
				break;
			case 2:
				presentityType = "user";
				break;
			default:
				presentityType = "group";
				break;
		}
		url = url.replace("__TYPE__", presentityType);
		url = url.replace("__FOLLOW_VALUE__", String.valueOf(addInstallation ? 1 : 0));
		//----------------------------

		url = RVS.prepareUrlForTalvovan(url);
		// The log tag uses appInfo.toString(), not getTalvovanId() as in the forum path.
		String talvovanId = appInfo.toString();
		// The texts default to installation and are switched to removal below when addInstallation
		// is false.
		String errorPreExecuteCaption = "Установка приложения";
		String failText = "Не удалось установить приложение"; // текст, если не удалось довыполнить действие
		String alreadyValid = "Приложение уже установлено"; // текст, если уже подписаны
		// текст, если выполнено до конца
		final String okPostfixCaption = addInstallation ? "Приложение установлено" : "Приложение удалено";

		if (!addInstallation){ // если надо удалить приложение
			errorPreExecuteCaption = "Удаление приложения";
			failText = "Не удалось удалить приложение";
			alreadyValid = "Приложение уже удалено";
		}

		// A non-null errorHeader replaces only the error dialog title; the progress caption stays
		// errorPreExecuteCaption.
		String errorHandlerCaption = errorPreExecuteCaption;
		if (errorHeader != null) {
			errorHandlerCaption = errorHeader;
		}

		// The progress caption is always non-empty here, so a modal progress is always started. On
		// success the Runnable shows okPostfixCaption as a Toast, but only if the activity is
		// still valid.
		ChangeTalvovanEntitySubscriptionController.httpTalvovanEntitySubscriptionTask task = new ChangeTalvovanEntitySubscriptionController.httpTalvovanEntitySubscriptionTask(activity, url, errorPreExecuteCaption, "talvovan_id=" + talvovanId, errorHandlerCaption, failText, alreadyValid, okPostfixCaption,
			new Runnable() {
				@Override
				public void run() {
					if (BaseActivity.isActivityValid(activity)) {
						Toast.makeText(activity, okPostfixCaption, Toast.LENGTH_LONG).show();
					}
				}
			}, silentError, appInfo, addInstallation);
		task.execute();

	}

}
