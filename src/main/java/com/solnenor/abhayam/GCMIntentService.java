package com.solnenor.abhayam;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives push messages: keeps the text in msg, broadcasts it for the screens and shows it in
 * ResponceScreen.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public static String msg;

	@Override
	protected void onMessage(Context context, Intent intent) {
		msg = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
		CommonUtilities.displayMessage(context, msg);
		Intent screen = new Intent(context, ResponceScreen.class);
		// The service context has no task of its own, so the activity needs a new task to start.
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		screen.putExtra("msg", msg);
		context.startActivity(screen);
	}
}
