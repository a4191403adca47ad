/*
 * Started service that handles boot and reboot intents. For those actions it refreshes the push
 * token, and if the launch-with-device preference is on it asks the notification manager to build
 * the app's notification. Any other action, or a null intent, is only logged. onBind returns null,
 * so the service can be started but not bound.
 */
package ru.talvovan.saharprom.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Сервис для сообщения серверу РВС данных после перезагрузки телефона
 */
public class AfterDeviceBootService extends Service {

    private static final String TAG = "MyService";
    /**
     * Preference key in the settings file; it is read with a default of false.
     */
    public final static String LOAD_WITH_DEVICE_INI_PARAM = "load_with_device_ini_param";

    public AfterDeviceBootService()
    {
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        RVSLog.logDebug( "BOOT", "AfterDeviceBootService destroyed" );
    }

    /** The service is starting, due to a call to startService() */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        try {
            // The intent may be null when the system restarts the service, so the action is
            // checked before comparing.
            String action = intent != null ? intent.getAction() : null;

            if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_REBOOT))) {

                RVSLog.logDebug("BOOT", "AfterDeviceBootService Started ");
                RVSLog.logServiceMsg( "adbs after device boot run" );

                PushKeeper.runUpdateToken( this, "service.afterDeviceBootService", true, true );

                // Уведомление создаётся только если в настройках (ключ "load_with_device_ini_param" в файле
                // App_Settings_Prefs_File) включён запуск вместе с устройством
                if ( GlobalOptionsController.getOptionBooleanValue( "App_Settings_Prefs_File", LOAD_WITH_DEVICE_INI_PARAM, false, true ) ) {
                    RVS.logForDevelopment( "BOOT", "create notification from service" );
                    ApplicationNotificationManager.getInstance().setElementsForNotificationType( 6, null );
                }
            } else {
                RVSLog.logDebug( "BOOT", "AfterDeviceBootService not started action=" + StringEx.strDef( action, "null" ) );
            }
        } catch ( Exception e ) {
            // Exceptions are logged, not rethrown, so the method still returns the base start
            // mode.
            RVSLog.logExceptStackTrace( e );
            RVSLog.logError( "BOOT", "AfterDeviceBootService.onStartCommand except", e );
        }

        // Returns Service's default start mode. The null-intent handling above covers restarts
        // that deliver no intent.
        return super.onStartCommand( intent, flags, startId );
    }
}
