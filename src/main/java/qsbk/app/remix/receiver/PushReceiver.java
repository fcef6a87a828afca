/*
 * Receives the push SDK's broadcasts: incoming messages go to PushHelper.processPush, notification
 * taps go to PushHelper.processPushClicked, and command results that carry a token save that token
 * and start a device-level bind.
 */
package qsbk.app.remix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import qsbk.app.core.d.Logger;
import qsbk.app.core.d.PreferenceManager;

public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
		Logger.e(TAG, "push msg received " + action);
    	if (action.equals("com.ixintui.action.MESSAGE")) {
	    	String message = intent.getStringExtra("com.ixintui.MESSAGE");
	    	String extra = intent.getStringExtra("com.ixintui.ADDITION");
			
			Logger.d(TAG, "message received, msg is: " + message
					+ "extra: " + extra);
	    	PushHelper.processPush(context, message, extra);
	        
    	} else if (action.equals("com.ixintui.action.RESULT")) {
	    	String command = intent.getStringExtra("com.ixintui.COMMAND");
	    	int code = intent.getIntExtra("com.ixintui.CODE", 0);
	    	// A non-zero code is only logged; the token handling below runs whatever the code.
	    	if (code != 0) {
	    		// Error
	    		String error = intent.getStringExtra("com.ixintui.ERROR");
				Logger.d(TAG, "command is: " + command + " result error: " + error);
	    	} else {
				Logger.d(TAG, "command is: " + command + " result OK");
	    	}
	    	
	    	String extra = intent.getStringExtra("com.ixintui.ADDITION");
	    	if (extra != null) {
				Logger.d(TAG, "result extra: " + extra);
	    		
				// The extra is taken as the new token, and pushUserBind is cleared so that
				// toBindPushIfNot later sees the user bind as missing and redoes it with this
				// token.
				PreferenceManager.instance().putString("pushName", "ixintui");
				PreferenceManager.instance().putString("pushToken", extra);
				PreferenceManager.instance().putString("pushUserBind", "");
    			PushHelper.toBindPush(extra);
    		} 
    	} else if (action.equals("com.ixintui.action.notification.CLICK")) {
	    	String message = intent.getStringExtra("com.ixintui.MESSAGE");
			Logger.d(TAG, "notification click received, msg is: " + message);
			PushHelper.processPushClicked(context, message);
    	}
    }
}
