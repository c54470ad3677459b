/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry here serves:
 * the IntentService that hands each intent of the GCM service on to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	private final String senderId;

	protected GCMBaseIntentService(String senderId)
	{
		super("GCMIntentService-" + senderId);
		this.senderId = senderId;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total)
	{
	}

	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
		{
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (registrationId != null)
			{
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegistrationId);
			}
			else if ("SERVICE_NOT_AVAILABLE".equals(error))
			{
				if (onRecoverableError(context, error))
				{
					// Here SERVICE_NOT_AVAILABLE re-sends the register request at once, while
					// Google's library schedules a retry with backoff through an alarm.
					GCMRegistrar.register(context, senderId);
				}
			}
			else
			{
				onError(context, error);
			}
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
		{
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
			{
				// A missing or non-numeric total_deleted throws here; the library catches
				// NumberFormatException and logs it.
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			}
			else
			{
				onMessage(context, intent);
			}
		}
	}
}
