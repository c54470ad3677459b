package com.solrirel.tinyrun;

import static com.solrirel.tinyrun.TinyRunHost.application;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.example.metrics.MetricsServer;
import com.google.android.gcm.GCMRegistrar;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest
{
	@Before
	public void freshStart() throws Exception
	{
		TinyRunHost.freshJuneLoggable();
	}

	@Test
	public void registrationUploadsTheTokenToTheMetricsServer() throws Exception
	{
		MetricsServer metricsServer = new MetricsServer();
		metricsServer.start();
		try
		{
			TinyRunHost.deliver(new Intent(TinyRunHost.REGISTRATION).putExtra("registration_id", "reg-42"));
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
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(event.getString("si").getBytes());
			assertEquals(String.format("%064X", new BigInteger(1, hash)), batch.getString("key"));
			assertEquals("reg-42", GCMRegistrar.getRegistrationId(application()));
		}
		finally
		{
			metricsServer.stop();
		}
	}
}
