/*
 * Handles a broadcast by building a one-line text description of the networks the
 * ConnectivityManager reports and writing it to the debug log, with the value of
 * NClient.getTimeAliveDelta() appended. When RVS.isVersionValid(LOLLIPOP) holds, the networks come
 * from getAllNetworks() and each is described through getNetworkInfo(); otherwise the older
 * getAllNetworkInfo() array is walked. Nothing is returned or broadcast back. Any Exception,
 * including one from the logging call, is caught and logged instead of being propagated.
 */
package ru.talvovan.saharprom.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import ru.talvovan.saharprom.utils.RVSLog;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        try
        {
            StringBuilder sDesc = new StringBuilder();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
            if( connectivityManager != null )
            {
                if( RVS.isVersionValid( Build.VERSION_CODES.LOLLIPOP ) )
                {
                    Network[] availableNetworks = connectivityManager.getAllNetworks();

                    if( availableNetworks != null && availableNetworks.length > 0 )
                    {
                        for( int i = 0; i < availableNetworks.length; i++ )
                        {
                            NetworkInfo networkInfo = connectivityManager.getNetworkInfo( availableNetworks[ i ] );
                            // Each entry is prefixed by its index with no separator between
                            // entries, so two networks give "network 0 : ...network 1 info null".
                            sDesc.append( String.format( "network %s", String.valueOf( i ) ) );
                            if( networkInfo != null )
                            {
                                sDesc.append( String.format( " : %s", networkInfo.toString() ) );
                            }
                            else
                            {
                                sDesc.append( " info null" );
                            }
                        }
                    }
                    else
                    {
                        sDesc.append( "!no AvailableNetworks!" );
                    }
                }
                else
                {
                    NetworkInfo[] allNetworks = connectivityManager.getAllNetworkInfo();
                    if( allNetworks != null && allNetworks.length > 0 )
                    {
                        for( int i = 0; i < allNetworks.length; i++ )
                        {
                            NetworkInfo info = allNetworks[ i ];
                            // In this older path null entries are skipped silently and entries
                            // carry no index, unlike the branch above.
                            if( info != null )
                                sDesc.append( String.format( " : %s", info.toString() ) );
                        }
                    }
                     else
                        sDesc.append( "!no AvailableNetworks!" );
                }

            }
            else
                sDesc.append( "!no ConnectivityManager!" );

            // The line is written even when the manager was missing. If every entry in the older
            // path is null, it is just " | " followed by the time value.
            RVSLog.logDebug( "NCR", sDesc.append( " | " ).append( NClient.getTimeAliveDelta() ).toString() );
        }
        catch( Exception e )
        {
            RVSLog.logExceptStackTrace( e );
            RVSLog.logError( "NCR", "NetworkChangeReceiver.onReceive except", e);
        }
    }
}
