/*
 * At each launch, gets the JuneLoggable singleton for the application context, then has
 * GCMIntentService register this device for push.
 */
package com.solrirel.tinyrun;

import android.app.Activity;
import android.os.Bundle;

public class TinyRunProxyActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JuneLoggable.getInstance(getApplicationContext());
		GCMIntentService.registerForPush(this);
	}
}
