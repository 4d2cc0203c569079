/*
 * Restarts the push service after device unlock or boot: if no push reader thread exists and the
 * agent config allows push, it starts PokerPushServiceTWFT as a foreground service.
 */
package com.pelranor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class PokerPushReceiverTWFT extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("PokerPushServiceTWFT onReceive  --- "+intent.getAction());
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_USER_PRESENT) ||
        	intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)){
			System.out.println("PokerPushServiceTWMJ onReceive  -------- ok---single lobby,"+PokerPushServiceTWFT.CheckLobbyInfo(context));
			// A null pushClient means no reader thread is alive, so a running service is not
			// started twice.
			if (PokerPushServiceTWFT.pushClient == null && PokerPushServiceTWFT.CheckLobbyInfo(context)>0) {
				System.out.println("PokerPushServiceTWFT onReceive  -------- ok2---single lobby");
				Intent intent_ser = new Intent("com.pelranor.push.PokerPushServiceTWFT");
				// Setting the package makes the action-based intent explicit, which Android
				// requires for starting services.
				intent_ser.setPackage(context.getPackageName());
				ContextCompat.startForegroundService(context, intent_ser);
			}
    	}
	}

}
