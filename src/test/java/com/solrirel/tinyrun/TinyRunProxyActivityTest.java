/*
 * Checks when launching TinyRunProxyActivity sends a GCM REGISTER request. It sends none without
 * the com.google.android.gsf package, and one addressed to that package with the app's sender id
 * once it is installed. It sends none again after a registration id has been stored.
 */
package com.solrirel.tinyrun;

import static com.solrirel.tinyrun.TinyRunHost.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TinyRunProxyActivityTest
{
	@Before
	public void freshStart() throws Exception
	{
		TinyRunHost.freshJuneLoggable();
	}

	@Test
	public void launchRegistersForPushOnlyOnADeviceWithGcmAndNoRegistration() throws Exception
	{
		Robolectric.buildActivity(TinyRunProxyActivity.class).setup();
		assertNull(shadowOf(application()).getNextStartedService());

		TinyRunHost.installGcmService();
		Robolectric.buildActivity(TinyRunProxyActivity.class).setup();
		Intent register = shadowOf(application()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(GCMIntentService.GCM_SENDERID, register.getStringExtra("sender"));
		// Only one request per launch; a second queued service start would mean a duplicate
		// register.
		assertNull(shadowOf(application()).getNextStartedService());

		// Delivering a registration id stores it through the registrar, so the next launch finds
		// the device already registered.
		TinyRunHost.deliver(new Intent(TinyRunHost.REGISTRATION).putExtra("registration_id", "reg-1"));
		Robolectric.buildActivity(TinyRunProxyActivity.class).setup();
		assertNull(shadowOf(application()).getNextStartedService());
	}
}
