/*
 * Toasts a mobile-data notice when the active network type changes to a non-WiFi network while the
 * app is in the foreground and a video is playing or a live is running.
 */
package qsbk.app.remix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import qsbk.app.core.d.NetworkManager;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;

public class NetworkStateReceiver extends BroadcastReceiver {
	 private static final int NO_CONNECTION_TYPE = -1;

     /**
      * Static, so each broadcast is compared with the last type any instance saw; -1 means no
      * connection.
      */
     private static int sLastType = NO_CONNECTION_TYPE;

     @Override
     public void onReceive(Context context, Intent intent) {
    	 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
         final int type = (networkInfo != null) ? networkInfo.getType() : NO_CONNECTION_TYPE;
         // Repeat broadcasts of the same type do nothing; dropping to -1 lets a later switch back
         // to mobile toast again.
         if (sLastType != type) {
             sLastType = type;
             String netType = NetworkManager.getInstance().getNetworkDetailType();
             if(netType != null && !netType.equals("WiFi")) {
            	 boolean isNetworkAvailable = NetworkManager.getInstance().isNetworkAvailable();
            	 if(isNetworkAvailable && !AppUtils.isBackground(context) && AppUtils.isVideoPlayingOrLiving(context))
            		 ToastUtils.Short(R.string.netstate_mobile);
             }
         }
     }
}
