/*
 * Checks for and downloads a newer APK for whichever app variant is built, then asks the system to
 * install it. The version and download URL come from a settings XML element chosen by the
 * variant's doc type. This is compared with the hardcoded current version. The task streams the
 * URL into the ImageLoader cache directory on a background thread and leaves its outcome in
 * installResultCode. onPostExecute then builds the install intent or shows an error toast. init
 * must supply the static context beforehand, or the intent and toast are skipped. updaterWorking
 * is true from onPreExecute until onPostExecute finishes.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

public class Updater extends AsyncTaskWithValidate<Void, Void, Void> {

  /**
   * Used by both disk checks as a multiple of 5, giving a threshold of 35.
   */
  private static int APK_SIZE_IN_MB = 7;

  public Updater() {
    super();
  }

  public static boolean isUpdaterWorking(){
    return updaterWorking;
  }
  private static boolean updaterWorking = false;

  public static void init(Context initContext) {
    context = initContext;
  }

  private static Context context = null;
  /**
   * Outcome handed from doInBackground to onPostExecute: 0 after a full download, -3 when the
   * cache dir is missing or any exception is thrown, -11 if the background step never set it.
   */
  private int installResultCode = -11;

  /**
   * Example with current version 59: now_ver 61 and min_ver 60 give 1, because 60 lies between 59
   * and 61. min_ver 58 gives 0. now_ver 59 or lower gives -1, the same value as the error cases.
   */
  public static int getIsUpdateAvailable() {
    //-1 - error, 0 - update available, but force startup, 1 - update available
    if (ImageLoader.getCacheDir() == null) {
      RVSLog.logError("UPDATER", "no getCacheDir");
      return -1;
    }
    HashMap<String, String> systemValues = getSystemValues();
    if (systemValues == null) {
      RVSLog.logError("UPDATER", "no getSystemValues");
      return -1;
    }
    int ver = StringEx.strToInt(systemValues.get("now_ver"), -1);
    int minVer = StringEx.strToInt(systemValues.get("min_ver"), -1);
    if (ver < 0) {
      RVSLog.logError("UPDATER", "ver<0");
      return -1;
    }
    int nowVersion = getNowVersion();
    if (nowVersion<ver) {
      RVSLog.logInfo("UPDATER", "update+");
      if ((minVer <= ver) && (minVer >= nowVersion))
        return 1;
      else return 0;
    } else {
      RVSLog.logInfo("UPDATER", "update-");
      return -1;
    }
  }

  /**
   * Predicates are tested in this order and the first match wins, so a variant matching several
   * gets the earliest name. The same name is used for the download and for the install path.
   */
  private static String getApkName() {
    if (MarketAppInfo.isRulomApp())
      return "rulom.apk";
    else if (MarketAppInfo.isZernotraderApp())
      return "zernotrader.apk";
    else if(MarketAppInfo.isSaharpromApp())
      return "saharprom.apk";
    else if (MarketAppInfo.isPdoApp())
      return "pdo.apk";
    else if (MarketAppInfo.isZolRuApp())
      return "zolru.apk";
    else if (MarketAppInfo.isMetaltorgApp())
      return "metaltorg.apk";
    else if (MarketAppInfo.isDolgiApp())
      return "dolgi.apk";
    else if (MarketAppInfo.isGruzyApp())
      return "gruzy.apk";
    else if (MarketAppInfo.isSkladyApp())
      return "sklady.apk";
    else if (MarketAppInfo.isTehoborudApp())
      return "tehoborud.apk";
    else if (MarketAppInfo.isCompromApp())
      return "comprom.apk";
    else if (MarketAppInfo.isRVSCenterOneOrg())
      return "bim.apk";
    else if (MarketAppInfo.isInnerOrgApp())
      return "rvscenteroneorg.apk";
    else if (MarketAppInfo.isOuterOrgApp())
      return "outerorg.apk";
    else if (MarketAppInfo.isInnerComApp())
      return "innercom.apk";
    else if (MarketAppInfo.isOuterComApp())
      return "outercom.apk";
    else if (MarketAppInfo.isBrandedApp())
      return MarketAppInfo.getArea()+".apk";
    else
      return "bim.apk";
  }

  /**
   * Returns "" when the settings element is missing or empty.
   */
  public static String updateUrl() {
    HashMap<String, String> systemValues = getSystemValues();
    if (systemValues != null)
      return systemValues.get("url");
    else
      return "";
  }

  /**
   * Returns -1 when settings are missing or now_ver does not parse.
   */
  public static int newVer(){
    HashMap<String, String> systemValues = getSystemValues();
    if(systemValues != null)
      return StringEx.strToInt(systemValues.get("now_ver"), -1);
    else
      return -1;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    // The modal progress stays up for the whole download; the finally block always closes it.
    HardJobProgress.modalJobStarted("Загрузка обновления");
    try {
      String url = getUpdateUrl();
      RVSLog.logInfo("UPDATER", "url=" + url);
      File folder = ImageLoader.getCacheDir();
      if (folder != null) {
        File file = new File(folder, getApkName());
        // An old file with the same name is removed first, so the new download is not mixed with a
        // stale one.
        if (file.exists()) {
          if (!file.delete()) {
            installResultCode = -4;
            RVSLog.logError("UPDATER", "no delete file!!!");
          }
        }
        if (!file.createNewFile()) {
          installResultCode = -5;
          RVSLog.logError("UPDATER", "no create new file!!!");
        }
        InputStream input = null;
        installResultCode = -8;
        URL siteUrl = new URL(url);
        input = siteUrl.openStream();
        OutputStream output = new FileOutputStream(file);
        // Copies in 512-byte chunks until read returns -1 at the end of the stream.
        byte data[] = new byte[512];
        int count;
        while ((count = input.read(data)) > -1) {
          output.write(data, 0, count);
        }
        output.close();
        installResultCode = 0;
      }
      else {
        installResultCode = -3;
        RVSLog.logError("UPDATER", "no cache dir!!!");
      }
    }
    catch(Exception e){
      RVSLog.logExceptStackTrace(e);
      installResultCode = -3;
    }
    finally {
      HardJobProgress.modalJobDone();
    }
    return null;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    updaterWorking = true;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    super.onPostExecute(aVoid);
    try {
      // Runs on the UI thread after doInBackground; only a complete download leads to the install
      // prompt.
      if (installResultCode == 0) {
        try {
          String apkPath = getAPKPath();
          File file = new File(apkPath);
          // Made readable by everyone so the package installer can open the file in the cache dir.
          file.setReadable(true, false);
          Uri intentUri = RVS.getUriFromFile(file, context);
          Intent promptInstall = new Intent();
          // API 24 and above use ACTION_INSTALL_PACKAGE with just the URI; older versions use
          // ACTION_VIEW with a MIME type resolved from the URI.
          if(Build.VERSION.SDK_INT>=24) {
            promptInstall.setAction(Intent.ACTION_INSTALL_PACKAGE);
            promptInstall.setData(intentUri);
          }
          else {
            promptInstall.setAction(Intent.ACTION_VIEW);
            promptInstall.setDataAndType(intentUri, CameraUtils.getUriMimeType(intentUri, context.getContentResolver(), null));
          }
          // Lets the app handling the intent read the URI returned by RVS.getUriFromFile.
          promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

          RVSLog.logDebug("UPDATER", "About to install new .apk");
          HardJobProgress.jobDone(this);
          if(context != null)
            BaseActivity.safeStartIntent(context, promptInstall, "updater:install>"+intentUri);
        } catch (Exception e) {
          RVSLog.logExceptStackTrace(e);
          RVSLog.logError("UPDATER", "! exception while installing apk", e);
          Toast.makeText(context, "Не удалось установить обновление", Toast.LENGTH_SHORT).show();
        }
      }
      else {
        RVSLog.logError("UPDATER", "installResultCode=" + String.valueOf(installResultCode));
        if(context != null)
          Toast.makeText(context, String.format("Обновление не установлено. ошибка %d", installResultCode), Toast.LENGTH_SHORT).show();
      }
    }
    finally {
      // Cleared in finally so isUpdaterWorking drops back even if building the intent throws.
      updaterWorking = false;
    }
  }

  private static String getAPKPath() {
    return ImageLoader.getCacheDir() + File.separator + getApkName();
  }

  /**
   * No null check here: with no settings, get on null throws, and doInBackground's catch turns
   * that into code -3.
   */
  private static String getUpdateUrl() {
    HashMap<String, String> systemValues = getSystemValues();
    return systemValues.get("url");
  }

  /**
   * Defaults to BIM_VERSION; the first matching variant predicate picks its own doc type, and
   * branded apps take theirs from MarketAppInfo.
   */
  private static String getDocType() {
    String docType = "BIM_VERSION";
    if(MarketAppInfo.isRulomApp())
      docType = "RULOM_VERSION";
    else if(MarketAppInfo.isZernotraderApp())
      docType = "ZERNOTRADER_VERSION";
    else if(MarketAppInfo.isSaharpromApp())
      docType = "SAHARPROM_VERSION";
    else if(MarketAppInfo.isPdoApp())
      docType = "PDO_VERSION";
    else if(MarketAppInfo.isZolRuApp())
      docType = "ZOLRU_VERSION";
    else if(MarketAppInfo.isMetaltorgApp())
      docType = "METALTORG_VERSION";
    else if(MarketAppInfo.isDolgiApp())
      docType = "DOLGI_VERSION";
    else if(MarketAppInfo.isGruzyApp())
      docType = "GRUZY_VERSION";
    else if(MarketAppInfo.isSkladyApp())
      docType = "SKLADY_VERSION";
    else if(MarketAppInfo.isTehoborudApp())
      docType = "TEHOBORUD_VERSION";
    else if(MarketAppInfo.isCompromApp())
      docType = "COMPROM_VERSION";
    else if(MarketAppInfo.isRVSCenterOneOrg())
      docType = "BIM_VERSION";
    else if(MarketAppInfo.isInnerOrgApp())
      docType = "RVSCENTERONEORG_VERSION";
    else if(MarketAppInfo.isOuterOrgApp())
      docType = "OUTERORG_VERSION";
    else if(MarketAppInfo.isInnerComApp())
      docType = "INNERCOM_VERSION";
    else if(MarketAppInfo.isOuterComApp())
      docType = "OUTERCOM_VERSION";
    else if(MarketAppInfo.isBrandedApp())
      docType = MarketAppInfo.getBrandedAppDocType();
    return docType;
  }

  private static HashMap<String, String> getSystemValues() {
    // Looks up the settings element of type RVS_SETTINGS_TYPE for this variant's doc type and
    // parses its XML into key/value pairs; null or empty content yields null.
    String val = Container.getSystemElementContentByDocType("RVS_SETTINGS_TYPE", getDocType(), "");
    if(val!=null && val.length()>0)
      return SimpleXML.getSkinValues(val);
    else
      return null;
  }
  /**
   * Hardcoded build version that getIsUpdateAvailable compares against now_ver and min_ver.
   */
  public static int getNowVersion(){
    return 59;
  }

  /**
   * False when there is no cache dir; otherwise it needs at least 5 × 7 = 35 MB free there.
   */
  public static boolean enoughDiskSizeToDownloadApk(){
    if(ImageLoader.getCacheDir() == null)
      return false;
    long freeMemoryInMb = RVS.getAvailableMemorySizeInMb(ImageLoader.getCacheDir());
    RVSLog.logInfo("UPDATER", "memory_download=" + String.valueOf(freeMemoryInMb));
    return (freeMemoryInMb >= (APK_SIZE_IN_MB*5));
  }

  /**
   * Applies the same threshold of 35 to the value RVS.getPhoneMemoryFreeSize returns.
   */
  public static boolean enoughDiskSizeToInstallApk(){
    long freeMemoryInBytes = RVS.getPhoneMemoryFreeSize();
    RVSLog.logInfo("UPDATER", "memory_install=" + String.valueOf(freeMemoryInBytes));
    return (freeMemoryInBytes >= (APK_SIZE_IN_MB*5));
  }
}
