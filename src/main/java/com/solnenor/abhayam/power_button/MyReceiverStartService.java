/*
 * Starts PowerbuttonService on each broadcast it receives, whatever its action; if the service is
 * already running it only receives another start call.
 */
package com.solnenor.abhayam.power_button;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiverStartService extends BroadcastReceiver{

	BroadcastReceiver mReceiver;
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		context.startService(new Intent(context, PowerbuttonService.class));
	}
}
