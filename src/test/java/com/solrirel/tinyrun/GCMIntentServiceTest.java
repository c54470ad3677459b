/*
 * Robolectric tests of GCMIntentService. Each GCM broadcast goes through TinyRunHost.deliver,
 * which sends it as the GCM service would and runs the started service until it stops itself. The
 * test then checks one effect: an updateGCMToken batch posted to the local MetricsServer, a
 * notification, or log lines under the GCMIntentService tag. Before each test the JuneLoggable
 * singleton is reset, so no logger thread or state from an earlier test carries over.
 */
package com.solrirel.tinyrun;

import static com.solrirel.tinyrun.TinyRunHost.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.example.metrics.MetricsServer;
import com.google.android.gcm.GCMRegistrar;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest
{
	@Before
	public void freshStart() throws Exception
	{
		// Ends any running logger thread and clears the singleton, so this test starts its own
		// logger as a new process would.
		TinyRunHost.freshJuneLoggable();
	}

	@Test
	public void registrationUploadsTheTokenToTheMetricsServer() throws Exception
	{
		// The server must be up before the registration is delivered, since the token upload posts
		// to it. It is stopped in finally so the port is free for the next test.
		MetricsServer metricsServer = new MetricsServer();
		metricsServer.start();
		try
		{
			TinyRunHost.deliver(new Intent(TinyRunHost.REGISTRATION).putExtra("registration_id", "reg-42"));
			// Waits up to 10 seconds for the first POST the server receives.
			JSONObject batch = new JSONObject(metricsServer.nextBatch(10));
			assertEquals("Appmetrics", batch.getString("ai"));
			assertEquals("0.6.2", batch.getString("cl"));
			JSONArray events = batch.getJSONObject("payload").getJSONArray("appmetricsevents");
			assertEquals(1, events.length());
			JSONObject event = events.getJSONObject(0);
			assertEquals("updateGCMToken", event.getString("name"));
			assertEquals("TinyRunAndroid", event.getString("app"));
			assertEquals(JuneLoggable.getUniqueIdFromDevice(application()), event.getString("di"));
			assertEquals("reg-42", event.getJSONObject("data").getString("token"));
			// The batch key is the SHA-256 of the event's session id, written as 64 uppercase hex
			// digits. Signum 1 keeps the BigInteger positive, and %064X pads the leading zeros, so
			// a hash whose first byte is 0x0A gives a key starting "0A".
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(event.getString("si").getBytes());
			assertEquals(String.format("%064X", new BigInteger(1, hash)), batch.getString("key"));
			// The stub's base service stores the id before it calls onRegistered, so the registrar
			// now returns it.
			assertEquals("reg-42", GCMRegistrar.getRegistrationId(application()));
		}
		finally
		{
			metricsServer.stop();
		}
	}

	@Test
	public void aPushMessagePostsANotificationThatOpensTheApp() throws Exception
	{
		TinyRunHost.deliver(new Intent(TinyRunHost.RECEIVE).putExtra("message", "Gems doubled today"));
		Notification notification = notification();
		assertEquals(application().getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Gems doubled today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The content intent must target TinyRunProxyActivity, so tapping the notification opens
		// the app.
		assertEquals(TinyRunProxyActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void deletedMessagesPostANotification() throws Exception
	{
		// A message_type of deleted_messages routes to onDeletedMessages instead of onMessage.
		// total_deleted must parse as an int, or Integer.parseInt in the stub's service throws.
		TinyRunHost.deliver(new Intent(TinyRunHost.RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		assertEquals("Received deleted messages notification", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void registrationCallbacksAreLogged() throws Exception
	{
		// These three deliveries reach the unregistered, onError and recoverable-error branches in
		// that order. The expected log has four lines because the unregister delivery alone yields
		// the first two.
		TinyRunHost.deliver(new Intent(TinyRunHost.REGISTRATION).putExtra("unregistered", "com.solrirel.tinyrun"));
		TinyRunHost.deliver(new Intent(TinyRunHost.REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
		TinyRunHost.deliver(new Intent(TinyRunHost.REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCMIntentService"))
		{
			messages.add(item.msg);
		}
		assertEquals(Arrays.asList("Device unregistered", "Ignoring unregister callback", "Received error: ACCOUNT_MISSING",
				"Received recoverable error: SERVICE_NOT_AVAILABLE"), messages);
	}

	private static Notification notification()
	{
		// Reads the notification posted with id 0, which is the id these tests expect
		// GCMIntentService to use.
		return shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}
}
