/*
 * Drives an application's "about" screen. The host activity hands its views to initViews. init
 * then wires click handling, picks an icon, fills name, description and version text by the flavor
 * MarketAppInfo reports, and calls invalidateInfo to decide whether the upgrade block is shown.
 * Two fields, checkComplete and appPresentOnMarket, are set only from a Play Market check message
 * and widen the "published on Google Play" test used by both invalidateInfo and onClick. When that
 * test holds, the upgrade click opens the store page; otherwise it runs the in-app Updater. The
 * host must forward start/resume, handler messages and activity results to the doOn* methods to
 * keep this current.
 */
package ru.talvovan.saharprom.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FirebaseRemoteConfigManager;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ResourceHelper;
import ru.talvovan.saharprom.utils.Updater;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;

/**
 * Handles clicks for the upgrade block and the technical-info link; every other view id falls
 * through the switch unhandled.
 */
public class AboutApplicationRepresentationController implements View.OnClickListener {

	/**
	 * Source of package name, package manager, resources and dialog parent for everything this
	 * controller launches.
	 */
	private BaseActivity parentBaseActivity;
	/**
	 * View references stay null until initViews; invalidateInfo is the only method that checks one
	 * of them, appUpgradeLayout, for null.
	 */
	private TextView appNameText;
	private ImageView appIconImg;
	private TextView appDescText;
	private TextView appVerText;
	private TextView appUpgradeText;
	private ImageView appUpgradeImg;
	private ScrollView sv;
	private LinearLayout appUpgradeLayout;
	private DoOpenTechInfoActivityInterface doOpenTechInfoActivityInterface;
	private ImageView aboutAppInfoTechImg;
	private TextView aboutAppInfoTechText;
	private CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface;

	/**
	 * Shared by all instances; the task's onPostExecute clears it when a probe ends.
	 */
	private static checkAppOnPlayMarketAsyncTask checkTask = null;
	/**
	 * Meaningful only once checkComplete is true; both are set together by
	 * RM_PLAYMARKET_CHECK_COMPLETE for this app's own package.
	 */
	private boolean appPresentOnMarket = false;
	private boolean checkComplete = false;

	public AboutApplicationRepresentationController(BaseActivity parentBaseActivity,
	                                                CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface,
	                                                DoOpenTechInfoActivityInterface doOpenTechInfoActivityInterface) {
		this.parentBaseActivity = parentBaseActivity;
		this.addMyNotificationInfoToListInterface = addMyNotificationInfoToListInterface;
		this.doOpenTechInfoActivityInterface = doOpenTechInfoActivityInterface;
	}

	/**
	 * Passes true, so a refresh from resume or a catalog change also asks for fresh remote config.
	 */
	public void invalidateInfo() {
		invalidateInfo(true);
	}

	/**
	 * Store-published flavors are judged by the remote config's new version name; the rest by
	 * Updater's comparison. For example, a non-store flavor with no check result and a comparison
	 * of -1 hides the block, while 0 or any positive value leaves it visible.
	 */
	public void invalidateInfo(boolean checkToCallForRemoteConfig) {
		boolean appIsPresentOnMarket = appIsOnGooglePlayMarket();
		boolean showMyAppUpgradeLayout = true;

		if (appIsPresentOnMarket || (checkComplete && appPresentOnMarket)) {
			// Handling RM_FIREBASE_CONFIG_FETCH_COMPLETE passes false, so reacting to a finished
			// fetch does not request the parameters again.
			if (checkToCallForRemoteConfig)
				FirebaseRemoteConfigManager.getRemoteConfigParamsFromServer();

			String newVersionName = FirebaseRemoteConfigManager.checkNewVersion();
			if (newVersionName == null || newVersionName.length() <= 0)
				showMyAppUpgradeLayout = false;
		} else {
			int VersionCompare = Updater.getIsUpdateAvailable();
			if (VersionCompare < 0) {
				showMyAppUpgradeLayout = false;
			}
		}

		// invalidateInfo can be reached before initViews, for example from doOnStartResume, so the
		// layout may still be null.
		if (appUpgradeLayout != null)
			appUpgradeLayout.setVisibility(!showMyAppUpgradeLayout ? View.GONE : View.VISIBLE);
	}

	/**
	 * Every argument must be non-null, because init dereferences each of them without checks.
	 */
	public void initViews(TextView appNameText, ImageView appIconImg, TextView appDescText, TextView appVerText,
											ImageView appUpgradeImg, TextView appUpgradeText, LinearLayout appUpgradeLayout,
											ScrollView sv,
	                      ImageView aboutAppInfoTechImg,
	                      TextView aboutAppInfoTechText) {

		this.appNameText = appNameText;
		this.appIconImg = appIconImg;
		this.appDescText = appDescText;
		this.appVerText = appVerText;
		this.appUpgradeImg = appUpgradeImg;
		this.appUpgradeText = appUpgradeText;
		this.appUpgradeLayout = appUpgradeLayout;
		this.sv = sv;

		this.aboutAppInfoTechImg = aboutAppInfoTechImg;
		this.aboutAppInfoTechText = aboutAppInfoTechText;

		init();
	}

	private void init() {
		// Keeps the scrollbar visible so a long description is seen to scroll.
		sv.setScrollbarFadingEnabled(false);
		appUpgradeImg.setOnClickListener(this);
		appUpgradeText.setOnClickListener(this);
		appUpgradeLayout.setOnClickListener(this);

		aboutAppInfoTechImg.setOnClickListener(this);
		aboutAppInfoTechText.setOnClickListener(this);

		FontController.setTextSizeToViewMedium(aboutAppInfoTechText);
		// ORs in the underline flag so the existing paint flags are kept and the text reads as a
		// link.
		aboutAppInfoTechText.setPaintFlags(aboutAppInfoTechText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		boolean brandedAppShown = false;
		// Default icon box is a 150dp square; a branded bitmap can shrink it below.
		int iconPxWidth = FontController.getPixelsFromDP(150, ApplicationCustom.getAppContext());
		int iconPxHeight = iconPxWidth;

		// Prefers the vmg branded icon as-is; failing that, it re-centers the original branded
		// icon into a square. Any failure, including an exception, leaves the default about icon.
		if (MarketAppInfo.isBrandedApp()) {
			try {
				Drawable drawable = null;
				int drawableId = ResourceHelper.getResourceIdentifierFromDrawable(parentBaseActivity, "vmg_branded_application_icon");
				// A positive identifier means the drawable exists in the package.
				if (drawableId > 0)
					drawable = ResImages.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
				else {
					drawableId = ResourceHelper.getResourceIdentifierFromDrawable(parentBaseActivity, "branded_application_icon_original");
					if (drawableId > 0) {
						drawable = ResImages.getDrawable("@drawable;branded_application_icon_original");

						Bitmap bitmap = ResImages.getBitmapFromDrawable(drawable, "branded_application_icon_original", false);
						if (bitmap != null) {
							// small icons are not scaled up, only centered in a square of their larger side
							int newIconPxSize = iconPxWidth;
							// Example at 2px per dp, a 300px box: a 120x80 bitmap has both sides
							// smaller, so it goes into a 120px square; a 400x100 bitmap is not
							// narrower, so it goes into the 300px square.
							if (bitmap.getWidth() < iconPxWidth && bitmap.getHeight() < iconPxHeight) {
								newIconPxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
							}
							Bitmap newBmp = ResImages.getBitmapCenteredInSizeWithoutBorders(bitmap, newIconPxSize, newIconPxSize);
							if (newBmp != null) {
								drawable = new BitmapDrawable(ResImages.getResources(), newBmp);
								// The view size follows the new square, so FIT_XY below does not
								// stretch a small icon up to 150dp.
								iconPxWidth = newIconPxSize;
								iconPxHeight = newIconPxSize;
							} else
								drawable = null;
						} else
							drawable = null;
					}
				}

				// A null drawable here means every branded path failed, so the default icon is set
				// after sizing.
				if (drawable != null) {
					appIconImg.setImageDrawable(drawable);
					brandedAppShown = true;
				}
			} catch (Exception ignored) {
			}
		}

		FontController.setNewSizeToImageView(appIconImg, iconPxWidth, iconPxHeight);
		if (!brandedAppShown)
			appIconImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty;vmg_main_menu_item_about"));
		// FIT_XY fills the box exactly; since the box and the re-centered bitmap are both square,
		// proportions are kept.
		appIconImg.setScaleType(ImageView.ScaleType.FIT_XY);

		int paddingPxHalf = FontController.getPixelsFromDP(5, ApplicationCustom.getAppContext());
		int paddingPxFull = paddingPxHalf * 2;
		int appUpgradeLayoutColor = 0xFFCCCCCC;
		// The background must be a GradientDrawable. Mutating a new copy of its constant state
		// recolors only this layout, not other views that share the same drawable resource.
		GradientDrawable gd = (GradientDrawable) appUpgradeLayout.getBackground();
		gd = (GradientDrawable) gd.getConstantState().newDrawable().mutate();
		gd.setColor(appUpgradeLayoutColor);
		appUpgradeLayout.setBackgroundDrawable(gd);
		// Horizontal padding (10dp) is twice the vertical padding (5dp).
		appUpgradeLayout.setPadding(paddingPxFull, paddingPxHalf, paddingPxFull, paddingPxHalf);

		// Name and upgrade text use 1.2 times the contacts user-name size; description and version
		// use that size unchanged.
		float contactsUserNameSPSize = FontAdjustmentRepresentationController.getContactsUserNameSPSize() * 1.2f;
		float contactsChatLastMessageShortInfoSPSize = FontAdjustmentRepresentationController.getContactsUserNameSPSize();

		if (appNameText != null)
			appNameText.setGravity(Gravity.CENTER_HORIZONTAL);
		invalidateTextView(appNameText, contactsUserNameSPSize, true);
		invalidateTextView(appDescText, contactsChatLastMessageShortInfoSPSize, true);
		invalidateTextView(appVerText, contactsChatLastMessageShortInfoSPSize, true);
		// false keeps the upgrade text's own color; the other three are forced to black.
		invalidateTextView(appUpgradeText, contactsUserNameSPSize, false);

		// Default two-line name, split by the platform line separator; the chain below replaces it
		// when a flavor check matches.
		String appName = String.format("Коммуникатор%sБизнес Онлайн", StringEx.getLineSeparator());

		// Checks run in order and the first match wins, so the specific marketplace flavors take
		// precedence over the branded, organization and community checks further down.
		if (MarketAppInfo.isRulomApp()) {
			appName = String.format("Торговая площадка%sРуЛом", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isZernotraderApp()) {
			appName = String.format("Торговая площадка%sЗернотрейдер.ру", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isPdoApp()) {
			appName = String.format("Торговая площадка%sПДО.ру", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isSaharpromApp()) {
			appName = String.format("Торговая площадка%sСахарпром.ру", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isZolRuApp()) {
			appName = String.format("Информагенство%sДоска Зерно Он-Лайн", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isMetaltorgApp()) {
			appName = String.format("Информагенство%sМеталлторг.ру", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isDolgiApp()) {
			appName = String.format("Коммуникатор%sРВС Долги", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isGruzyApp()) {
			appName = String.format("Торговая площадка%sГрузы Онлайн", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isSkladyApp()) {
			appName = String.format("Складские услуги:%sсклады, хранилища, элеваторы", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isTehoborudApp()) {
			appName = String.format("Промышленное оборудование,%sинструменты, спецтехника", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isCompromApp()) {
			appName = String.format("Продажа и покупка%sпромышленной, складской, торговой недвижимости, земли и предприятий", StringEx.getLineSeparator());
		} else if (MarketAppInfo.isRVSCenterOneOrg()) {
			appName = "Корпоративный Коммуникатор";
		} else if (MarketAppInfo.isBrandedApp()) {
			appName = MarketAppInfo.getBrandedAppAboutInfo();
		} else if (MarketAppInfo.isInnerOrgApp()) {
			appName = "Корпоративный Коммуникатор для сотрудников";
		} else if (MarketAppInfo.isOuterOrgApp()) {
			appName = "Корпоративный Коммуникатор для клиентов";
		} else if (MarketAppInfo.isInnerComApp()) {
			appName = "Коммуникатор Бизнес Онлайн для закрытых сообществ";
		} else if (MarketAppInfo.isOuterComApp()) {
			appName = "Коммуникатор Бизнес Онлайн для сообществ";
		}

		appNameText.setText(appName);
		appNameText.setTypeface(appNameText.getTypeface(), Typeface.BOLD);

		String appDesc = "Приложение для Андроид";

		if (MarketAppInfo.isTalvovanApp()) {
			appDesc = "Клиентская версия для Android";
		} else if (MarketAppInfo.isRVSCenterOneOrg()) {
			appDesc = "Корпоративная версия для Android";
		} else if (MarketAppInfo.isAppWithRootElement()) {
			if (MarketAppInfo.isInnerOrgApp()) {
				appDesc = "Корпоративная версия для %s";
			} else if (MarketAppInfo.isOuterOrgApp()) {
				appDesc = "Клиентская версия для %s";
			} else if (MarketAppInfo.isInnerComApp()) {
				appDesc = "%s версия для закрытых сообществ";
			} else if (MarketAppInfo.isOuterComApp()) {
				appDesc = "%s версия для открытых сообществ";
			}

			appDesc = String.format(appDesc, "Android");
		}

		appDescText.setText(appDesc);

		// Version text is built from fixed values, giving "Версия: 1.6.59", not read from the
		// package.
		String myVersionCode = String.valueOf(59);
		String myVersionName = "1.6." + myVersionCode;

		appVerText.setText("Версия: " + myVersionName);

		// Runs last so the upgrade block matches the current state as soon as the screen is built.
		invalidateInfo();
	}

	/**
	 * Null-safe; removing font padding keeps line heights tight at the chosen SP size.
	 */
	private void invalidateTextView(TextView textView, float sizeSP, boolean normalFont) {
		if (textView != null) {
			textView.setIncludeFontPadding(false);

			if (normalFont)
				textView.setTextColor(0xff000000);
			FontController.setFontToChild(textView, ApplicationCustom.getAppContext(), sizeSP);
		}
	}

	/**
	 * Only flavors that are none of the Talvovan, single-organization, root-element or branded kinds
	 * are treated as published on Google Play.
	 */
	private boolean appIsOnGooglePlayMarket() {
		boolean appIsOnGooglePlayMarket = !(MarketAppInfo.isTalvovanApp() || MarketAppInfo.isRVSCenterOneOrg() ||
				MarketAppInfo.isAppWithRootElement() || MarketAppInfo.isBrandedApp());
		return appIsOnGooglePlayMarket;
	}

	/**
	 * The upgrade image, text and layout share one action, as do the technical-info image and
	 * text.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.aboutAppInfoTechText:
			case R.id.aboutAppInfoTechImg: {
				doOpenTechInfoActivity();
				break;
			}
			case R.id.aboutAppInfoUpgradeImg:
			case R.id.aboutAppInfoUpgradeText:
			case R.id.aboutAppInfoUpgradeLayout: {
				boolean appIsOnGooglePlayMarket = appIsOnGooglePlayMarket();
				// Same store test as invalidateInfo, so the click matches whichever source decided
				// the block's visibility.
				if (appIsOnGooglePlayMarket || (checkComplete && appPresentOnMarket)) {
					runGooglePlayMarketForApp();
				} else {
					// While an update is already running, further clicks do nothing.
					if (!Updater.isUpdaterWorking()) {
						// If the settings screen was launched, the update waits for
						// doOnActivityResult with request code 8181.
						if (askInstallPackagePermission())
							return;

						startUpdater();
					}
				}
				break;
			}
		}
	}

	/**
	 * Returns true only when the unknown-sources settings screen was started. Below Android O,
	 * with permission already granted, or on an exception, it returns false, so the caller starts
	 * the updater at once.
	 */
	private boolean askInstallPackagePermission() {
		try {
			if (RVS.isVersionValid(Build.VERSION_CODES.O)) {
				boolean needAsk = !parentBaseActivity.getPackageManager().canRequestPackageInstalls();
				if (needAsk) {
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", parentBaseActivity.getPackageName())));
					// Request code 8181 is matched in doOnActivityResult, which retries
					// startUpdater whatever the result code.
					return BaseActivity.safeStartIntentForResult(parentBaseActivity, intent, 8181,
							"aarc:askInstallPackage");
				}
			}
		} catch (Exception ex) {
			RVSLog.logExceptStackTrace(ex);
			RVSLog.logError("UPDATER", "askInstallPackagePermission except! ->", ex);
		}
		return false;
	}

	/**
	 * Checks run in order: an already running updater, space to download, then space to install.
	 * Each failed space check shows a dialog and stops.
	 */
	private void startUpdater() {
		if (Updater.isUpdaterWorking())
			return;

		if (!Updater.enoughDiskSizeToDownloadApk()) {
			DialogInfo dialogInfo = new DialogInfo("Обновление", "Недостаточно места для скачивания обновления!", 0);
			DialogActivity.showDialogForActivity(parentBaseActivity, dialogInfo, null, true);
			return;
		}

		if (!Updater.enoughDiskSizeToInstallApk()) {
			DialogInfo dialogInfo = new DialogInfo("Обновление", "Недостаточно места для установки обновления!", 0);
			DialogActivity.showDialogForActivity(parentBaseActivity, dialogInfo, null, true);
			return;
		}

		if (!Updater.isUpdaterWorking()) {
			// Updater.init receives the activity before a new Updater task is executed.
			Updater.init(parentBaseActivity);
			new Updater().execute();
		}
	}

	public void doOnStartResume() {
		invalidateInfo();
	}

	/**
	 * Returns false in every case, including after a message was handled.
	 */
	public boolean doHandleMessage(Message msg) {
		switch (msg.what) {
			case RVSHandler.RM_CATALOG_CHANGED: {
				if (msg.arg1 == 7) {
					invalidateInfo();
				}
				break;
			}
			case RVSHandler.RM_FIREBASE_CONFIG_FETCH_COMPLETE: {
				invalidateInfo(false);
				break;
			}
			case RVSHandler.RM_PLAYMARKET_CHECK_COMPLETE: {
				// Only a result for this app's own package updates the store state; arg2 of 1
				// means the store page answered, and any exception leaves the state unchanged.
				if (msg.obj != null && msg.obj instanceof String) {
					String msgPackageName = (String) msg.obj;

					try {
						String myAppPackage = parentBaseActivity.getPackageName();
						if (msgPackageName.equals(myAppPackage)) {
							checkComplete = true;
							appPresentOnMarket = msg.arg2 == 1;
							invalidateInfo();
						}
					} catch (Exception ex) {
					}
				}
				break;
			}
		}

		return false;
	}

	/**
	 * For request 10 with RESULT_OK it returns true when there is no data or the chosen item is
	 * "base_activity_app_about" (the prefix is stripped to "app_about"). Every other case returns
	 * false.
	 */
	public boolean doOnActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			if (data == null)
				return true;

			String frg = BundleIntentUtils.getParamFromIntent(data, "chosen_item_fragment", "");
			if (frg.startsWith("base_activity_")) {
				frg = frg.replace("base_activity_", "");
				if (frg.equals("app_about")) {
					// ничего делать не нужно
					return true;
				}
			}
		} else if (requestCode == 8181) {
			// Reached after the unknown-sources settings screen closes, whether or not the user
			// granted permission.
			startUpdater();
		}

		return false;
	}

	/**
	 * Opens this package's details page in the Play Store app; a failed start or any exception
	 * shows the same error dialog.
	 */
	private void runGooglePlayMarketForApp() {

		try {
			String myAppPackage = parentBaseActivity.getPackageName();
			String google_play = String.format("https://play.google.com/store/apps/details?id=%s", myAppPackage);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(google_play));
			// Restricting the intent to the Play Store app's package keeps other handlers of the
			// https link from opening it.
			intent.setPackage("com.android.vending");

			if (!BaseActivity.safeStartIntent(parentBaseActivity, intent, "aarc:google_play=" + google_play)) {
				DialogInfo dialogInfo = new DialogInfo("Обновление", "Не удалось перейти в Google Play", 0);
				DialogActivity.showDialogForActivity(parentBaseActivity, dialogInfo, null, true);
			}
		} catch (Exception ex) {
			RVSLog.logExceptStackTrace(ex);
			DialogInfo dialogInfo = new DialogInfo("Обновление", "Не удалось перейти в Google Play", 0);
			DialogActivity.showDialogForActivity(parentBaseActivity, dialogInfo, null, true);
		}
	}

	/**
	 * Forwards to the host's list with a null item and the value 5, only when a callback was
	 * supplied.
	 */
	public void doAddMyNotificationInfoToList() {
		if (addMyNotificationInfoToListInterface != null)
			addMyNotificationInfoToListInterface.doAddMyNotificationInfoToList(null, 5);
	}

	public void doOpenTechInfoActivity() {
		if (doOpenTechInfoActivityInterface != null)
			doOpenTechInfoActivityInterface.doOpenTechInfoActivity();
	}

	public void checkIfAppPresentOnMarket() {
	}

	/**
	 * Implemented by the host to open the technical-info screen; a null implementation makes those
	 * clicks do nothing.
	 */
	public interface DoOpenTechInfoActivityInterface {
		void doOpenTechInfoActivity();
	}

	/**
	 * Probes the app's store page in the background and reports through RVSHandler. onPreExecute
	 * resets the result, doInBackground fetches, and onPostExecute posts and clears checkTask.
	 */
	public static class checkAppOnPlayMarketAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

		private boolean appExists = false;
		private String appName = null;

		@Override
		protected void onPreExecute() {
			appExists = false;
			appName = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Context appContext = ApplicationCustom.getAppContext();
				// The package name is used both in the URL and as the message object that
				// doHandleMessage compares with its own package.
				appName = appContext.getPackageName();

				String google_play = String.format("https://play.google.com/store/apps/details?id=%s", appName);

				URL url = new URL(google_play);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);
				urlConnection.setRequestMethod("GET");
				urlConnection.setUseCaches(false);

				int responseCode = urlConnection.getResponseCode();
				// Only HTTP 200 counts as present; any other status, or an exception, leaves
				// appExists false and is reported as 0.
				appExists = (responseCode == HttpURLConnection.HTTP_OK);
			} catch (Exception ex) {
				RVSLog.logExceptStackTrace(ex);
				RVSLog.logError("AARC", "checkAppOnPlayMarketAsyncTask except", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Sends arg2 as 1 or 0 with the package name, matching what
			// RM_PLAYMARKET_CHECK_COMPLETE handling expects.
			RVSHandler.post(RVSHandler.RM_PLAYMARKET_CHECK_COMPLETE, 0, appExists ? 1 : 0, appName);
			checkTask = null;
		}
	}
}
