/*
 * Uses Firebase Remote Config to tell whether a newer build than 59 is published.
 * getFirebaseRemoteConfig lazily sets up the shared instance, with defaults that describe the
 * current build. getRemoteConfigParamsFromServer fetches and activates the values, then reports
 * the outcome through RVSHandler. checkNewVersion reads the JSON stored under the key
 * MarketAppInfo.getArea() and returns its versionCode only when that code is higher. Until a fetch
 * has been activated, the defaults apply and checkNewVersion returns null.
 */
package ru.talvovan.saharprom.utils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;

import org.json.JSONObject;

import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.ustr.StringEx;

public class FirebaseRemoteConfigManager
{
  private final static String TAG = "FRCM";
  
  private static FirebaseRemoteConfig firebaseRemoteConfig;
  
  /**
   * A zero minimum interval makes each fetch ask the server instead of reusing recently cached
   * values.
   */
  private static final long FETCH_INTERVAL_SEC = 0;
  
  public static void fillDefValues(HashMap<String, Object> defMap)
  {
    if(defMap == null) {return;}
    // Produces {"versionCode":"59","versionName":"1.6.0","versionDesc":""} under the area key. The
    // code is stored as a string, which is why checkNewVersion parses it back to an int.
    String versionCode = String.format("\"%s\":\"%s\"", "versionCode", String.valueOf(59) );
    String versionName = String.format("\"%s\":\"%s\"", "versionName", "1.6.0" );
    String versionDesc = String.format("\"%s\":\"%s\"", "versionDesc", "" );
    
    defMap.put(MarketAppInfo.getArea(), "{" + versionCode + "," + versionName + "," + versionDesc + "}");
  }
  
  public static FirebaseRemoteConfig getFirebaseRemoteConfig()
  {
    try
    {
      // Setup runs once. Later calls return the same instance even if the async settings and
      // defaults calls have not finished.
      if(firebaseRemoteConfig == null)
      {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        
        HashMap<String, Object> defMap = new HashMap<String, Object>();
        fillDefValues(defMap);
        firebaseRemoteConfig.setDefaultsAsync(defMap);
      }
    }
    catch (Exception ex)
    {
      RVSLog.logExceptStackTrace(ex);
      RVSLog.logError(TAG, "getFirebaseRemoteConfig except="+ex.getMessage());
    }
    return firebaseRemoteConfig;
  }
  
  public static void getRemoteConfigParamsFromServer()
  {
    try
    {
      getFirebaseRemoteConfig();
      
      if(firebaseRemoteConfig == null) {return;}
      firebaseRemoteConfig.fetch( FETCH_INTERVAL_SEC ).addOnCompleteListener(new OnCompleteListener<Void>()
      {
        @Override
        public void onComplete(Task<Void> task)
        {
          boolean success = task.isSuccessful();
          if(success)
          {
            // Fetched values reach getString only after activate. Without it, checkNewVersion
            // would keep reading the previously active values.
            firebaseRemoteConfig.activate();
          }
          
          // Posted on failure as well, with arg 1 for success and 0 for failure, so code waiting
          // for the fetch result is notified either way.
          RVSHandler.post(RVSHandler.RM_FIREBASE_CONFIG_FETCH_COMPLETE, 0, success?1:0, null);
        }
      });
    }
    catch (Exception ex)
    {
      RVSLog.logExceptStackTrace(ex);
      RVSLog.logError(TAG, "getRemoteConfigParamsFromServer except="+ex.getMessage());
    }
  }
  
  public static String checkNewVersion()
  {
    try
    {
      FirebaseRemoteConfig tmpConfig = getFirebaseRemoteConfig();
      if( tmpConfig == null ) {return null;}
      
      String areaName = MarketAppInfo.getArea();
      String areaValue = tmpConfig.getString(areaName);
      if( areaValue == null ) { return null; }
      
      try
      {
        // Malformed JSON is caught here and logged with the raw value, and the method then returns
        // null.
        JSONObject jsonConfig = new JSONObject( areaValue );
        String remoteVersionCode = JsonEx.getString(jsonConfig, "versionCode", "");
        // A missing or non-numeric code becomes -1 and never counts as newer. For example, "60"
        // returns "60", while "59" or "abc" returns null.
        int rvCode = StringEx.strToInt(remoteVersionCode, -1);
        if( rvCode > 59 )
        {
          return remoteVersionCode;
        }
      }
      catch (Exception ex)
      {
        RVSLog.logExceptStackTrace(ex);
        RVSLog.logError(TAG, String.format("checkNewVersion area=\"%s\" except=%s", areaValue, ex.getMessage()) );
      }//try
    }
    catch (Exception ex)
    {
      RVSLog.logExceptStackTrace(ex);
      RVSLog.logError(TAG, "checkNewVersion except="+ex.getMessage());
    }
    
    return null;
  }
  
  
}
