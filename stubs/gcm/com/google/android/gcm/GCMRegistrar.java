/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry here serves:
 * only what TinyRun calls. The GCM service itself (package com.google.android.gsf) is not part of it.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar
{
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	public static void checkDevice(Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Returns the stored id as is; Google's library also returns an empty string when the app's
	 * version changed since the id was stored.
	 */
	public static String getRegistrationId(Context context)
	{
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	static void setRegistrationId(Context context, String regId)
	{
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
