/*
 * Reports whether the device has an active network that is connected; having no active network at
 * all also gives false.
 */
package com.oblenix.oblenix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean checkNetworkStatus(Context c){
        ConnectivityManager cnnMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when no network is active.
        NetworkInfo networkInfo = cnnMgr.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()){
            return true;
        } else {
            return false;
        }
    }

}
