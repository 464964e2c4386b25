/*
 * Opens TrackerNew with an "updateFlag" extra set to "update" whenever this receiver is triggered.
 */
package com.solnenor.abhayam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TrackMeBroadcastReceiver extends BroadcastReceiver{
	
	Bundle bundle;
	String updateFlag = "update";
	@Override
	public void onReceive(Context context, Intent intent) {
		
		bundle = new Bundle();
		bundle.putString("updateFlag", updateFlag);
		Intent trackAlertIntent = new Intent(context,TrackerNew.class);
		trackAlertIntent.putExtras(bundle);
		// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP brings back
		// an existing TrackerNew by clearing the screens above it.
		trackAlertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
		context.startActivity(trackAlertIntent);

	}

}
