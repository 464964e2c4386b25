// Stand-in for Google's GCM client library, which no registry serves here: an IntentService that
// hands each intent delivered to it to the subclass's onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Unlike GCM, this passes every intent, registration results included, to onMessage.
		onMessage(this, intent);
	}

	protected abstract void onMessage(Context context, Intent intent);
}
