/*
 * Decides what a tapped link in the app does by testing the text against a fixed order of cases.
 * First come the send-logs URL and embedded viewer info that opens an image gallery. Then come
 * app-specific prefixes for app URLs, reposts and forum info, followed by localbuf, mailto and
 * tel. Minitel and unique-name identifiers are resolved by an async task. Public files go through
 * WebDAV, other links through the inner-link router. Anything left opens externally with
 * ACTION_VIEW.
 */
package ru.talvovan.saharprom.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.ImgViewerActivity;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.BimViewerInfo;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

public class UrlClickProcessController{

  private final static String TAG = "UCPC";

  /**
   * Returns false only when the activity or URL is null; every other path reports the click as
   * handled, even when nothing is started.
   */
  public static boolean processUrlClick(String clickedURL, BaseActivity actActivity){
    boolean clickProcessed = true;
    if((actActivity == null) || (clickedURL == null)){
      StringBuilder clickErrorCauseString = new StringBuilder("");
      if(actActivity == null)
        clickErrorCauseString.append("act=null ");
      if(clickedURL == null)
        clickErrorCauseString.append("url=null ");
      RVSLog.logWarning(TAG, String.format("! no click, reason > %s", clickErrorCauseString.toString().trim()));
      return false;
    }
    else if(clickedURL.equals(StringEx.getDefaultSendLogInnerUrl())){
      actActivity.trySendLogs("defSendLogInnerUrl");
      return true;
    }
    else{
      RVS.logForDevelopment(TAG, String.format("clicked -> %s", clickedURL));
      String realClickedText = clickedURL;
      boolean processed = false;
      // If the text carries viewer info and the activity knows the element, the gallery opens.
      // Otherwise the info is stripped and the remaining text goes through the normal routing
      // below.
      String bimViewerInfo = BimViewerInfo.getBimViewerInfoFromString(realClickedText);
      if(bimViewerInfo != null){
        RVS.ID rvsid = BimViewerInfo.getRVSIDFromBimViewerInfo(bimViewerInfo);
        int imgIndexToView = BimViewerInfo.getImgIndexFromBimViewerInfo(bimViewerInfo);
        String infoForElementNXML = actActivity.getInfoForRVSID(rvsid);
        if(infoForElementNXML != null){
          // A missing img_count gives -1, so the loop adds no image URLs and the viewer receives a
          // count of -1.
          int imgCount = SimpleXML.getIntTagValue(infoForElementNXML, "img_count", -1);
          Intent startIntent = new Intent(actActivity, ImgViewerActivity.class);
          BundleIntentUtils.putParamToIntent(startIntent, "img_count_param", imgCount);
          BundleIntentUtils.putParamToIntent(startIntent, "img_index_param", imgIndexToView);
          // Each image i gets an img_url_prefix_i and img_url_type_i extra, the type defaulting to
          // "url".
          for(int i = 0; i<imgCount; i++){
            BundleIntentUtils.putParamToIntent(startIntent, "img_url_prefix_"+String.valueOf(i), SimpleXML.getTagValue(infoForElementNXML, "img_url_"+String.valueOf(i), ""));
            String imgUrlType = SimpleXML.getTagValue(infoForElementNXML, "img_url_type_"+String.valueOf(i), "url");
            BundleIntentUtils.putParamToIntent(startIntent, "img_url_type_"+String.valueOf(i), imgUrlType);
          }
          BaseActivity.safeStartIntent(actActivity, startIntent, String.format("%s:imgView -> %s", TAG, clickedURL));
          processed = true;
        }
        else{
          realClickedText = BimViewerInfo.getStringWithoutBimViewerInfo(clickedURL);
        }
      }
      if(!processed){
        if(realClickedText.startsWith("TalvovanAppUrlPrefix")){
          BaseActivity.processAppUrl(realClickedText, actActivity);
          clickProcessed = true;
        }
        else if(realClickedText.startsWith("TalvovanRepostPrefix")){
          // Expected shape: prefix:org:forum->post:page. For example, ":5:12->300:2" after the
          // prefix gives org 5, forum 12, post 300, page 2. Any part that fails to parse becomes
          // -1, and then no forum opens.
          StringEx.SimpleParse2 parseObj = new StringEx.SimpleParse2(realClickedText);
          parseObj.cutBefore("TalvovanRepostPrefix:");
          int org_id = parseObj.cutIntBefore(":", -1);
          int forum_id = parseObj.cutIntBefore("->", -1);
          int post_id = parseObj.cutIntBefore(":", -1);
          int opened_page = parseObj.cutInt(-1);
          if((org_id>=0) && (forum_id>=0) && (post_id>=0) && (opened_page>=0)){
            Intent startIntent = BaseActivity.getForumIntent(actActivity, forum_id, org_id, false, "", post_id, opened_page);
            if(startIntent != null)
              BaseActivity.safeStartIntent(actActivity, startIntent, String.format("%s:repost_url -> %s", TAG, realClickedText));
          }
          clickProcessed = true;
        }
        else if(realClickedText.startsWith("TalvovanRepostForumInfoPrefix")){
          // Shape is prefix:org:forum; the ids are passed on without checking for -1.
          StringEx.SimpleParse2 parseObj = new StringEx.SimpleParse2(realClickedText);
          parseObj.cutBefore("TalvovanRepostForumInfoPrefix:");
          int org_id = parseObj.cutIntBefore(":", -1);
          int forum_id = parseObj.cutInt(-1);
          BaseActivity.showInfoForElement(actActivity, forum_id, org_id);
          clickProcessed = true;
        }
        else if(realClickedText.startsWith("localbuf://")){
          // localbuf links are consumed with no action.
          clickProcessed = true;
        }
        else if(realClickedText.startsWith("mailto:")){
          Intent startIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(realClickedText));
          BaseActivity.safeStartIntent(actActivity, startIntent, String.format("%s:mailto -> %s", TAG, realClickedText));
          clickProcessed = true;
        }
        else if(realClickedText.startsWith("tel:")){
          RVSLog.logInfo(TAG, String.format("click link phone =\"%s\"", realClickedText));
          // Without CALL_PHONE the number is kept in numberToDial, and the permission is requested
          // with code 121 instead of dialing.
          if(ContextCompat.checkSelfPermission(actActivity, Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED) {
            actActivity.numberToDial = realClickedText;
            ActivityCompat.requestPermissions(actActivity, new String[]{Manifest.permission.CALL_PHONE}, 121);
          }
          else{
            Intent startIntent = new Intent(Intent.ACTION_CALL);
            startIntent.setData(Uri.parse(realClickedText));
            BaseActivity.safeStartIntent(actActivity, startIntent, String.format("%s:phone_link -> %s", TAG, realClickedText));
          }
          clickProcessed = true;
        }
        else{
          boolean isTalvovanInnerLink = false;
          // Minitel is checked first; the unique-name test runs only when the text is not a
          // minitel.
          boolean isMinitel = StringEx.isStringTalvovanMinitel(realClickedText);
          if(!isMinitel) isTalvovanInnerLink = StringEx.isStringTalvovanUniqueName(realClickedText);
          if(isMinitel || isTalvovanInnerLink){
            String urlPostfix = "";
            // The first character is dropped and the rest is URL-encoded into the query postfix.
            String talvovanIdentifier = realClickedText.substring(1);
            try{
              if(isMinitel)
                urlPostfix = "&minitel="+URLEncoder.encode(talvovanIdentifier, "utf8");
              else
                urlPostfix = "&talvovan_uniqname="+URLEncoder.encode(talvovanIdentifier, "utf8");
            }
            catch(Exception e){
              RVSLog.logExceptStackTrace(e);
              RVSLog.logError(TAG, "talvovan id error for "+realClickedText);
            }
            // If encoding failed, the postfix stays empty and no resolve task starts.
            if(urlPostfix.length()>0){
              TalvovanIdentifierResolveTask talvovanIdentifierResolveTask = new TalvovanIdentifierResolveTask(actActivity, urlPostfix);
              talvovanIdentifierResolveTask.execute();
            }
            else
              RVSLog.logError(TAG, "url postfix empty for "+realClickedText);
          }
          else{
            // When public files are enabled and the URL maps to a WebDAV path, WebDavController
            // handles it and routing stops here.
            if(PublicFilesSettings.publicFilesAllowed()){
              String webdavSourceUrl = PublicFilesSettings.invalidatePublicFilesUrlForWebdav(realClickedText);
              String filepathFromWebdavIfPossible = PublicFilesSettings.getPathForWebdavIfPossible(webdavSourceUrl);
              if(filepathFromWebdavIfPossible != null){
                RVSLog.logInfo(TAG, String.format("click webdav =\"%s\"", filepathFromWebdavIfPossible));
                WebDavController.getUrlInfoFromClick(filepathFromWebdavIfPossible);
                return true;
              }
            }
            String actualClickedURL = StringEx.getValidUrlValue(realClickedText);
            // A negative result means the inner-link router did not take the URL. It is then
            // normalized for protocol and screen-size image form, and opened externally.
            int processedUrlResult = TalvovanInnerLinksRouter.processUrlAsTalvovanInnerLink(actualClickedURL, actActivity);
            if(processedUrlResult < 0){
              actualClickedURL = BBCode.getImgUrlForScreenSize(StringEx.invalidateUrlProtocol(actualClickedURL));
              Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actualClickedURL));
              BaseActivity.safeStartIntent(actActivity, startIntent, String.format("%s:external_url -> %s", TAG, actualClickedURL));
            }
            clickProcessed = true;
          }
        }
      }
    }
    return clickProcessed;
  }
}
