/*
 * Robolectric tests of how JuneLoggable delivers events. Events go to the local MetricsServer when
 * it answers. They are kept in the logEventsPending shared preferences when the server can't be
 * reached or there is no network. Kept events go out once a new process starts with the server up.
 * Each test begins with a fresh singleton and a running server and stops the server afterwards.
 * await polls every 20 ms for up to 10 seconds, because posting happens on the logger's own
 * thread.
 */
package com.solrirel.tinyrun;

import static com.solrirel.tinyrun.TinyRunHost.application;
import static com.solrirel.tinyrun.TinyRunHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.example.metrics.MetricsServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JuneLoggableTest
{
	/**
	 * JUnit makes a new test instance per test, so each test gets its own server and batch queue.
	 */
	private final MetricsServer metricsServer = new MetricsServer();

	@Before
	public void freshStart() throws Exception
	{
		TinyRunHost.freshJuneLoggable();
		metricsServer.start();
	}

	@After
	public void stopServer()
	{
		metricsServer.stop();
	}

	@Test
	public void eventsAreKeptWhileTheServerIsDownAndSentOnTheNextStart() throws Exception
	{
		// The server is stopped first, so both events fail to post and each lands in the pending
		// store as its own entry.
		metricsServer.stop();
		SharedPreferences pending = application().getSharedPreferences("logEventsPending", Context.MODE_PRIVATE);
		JuneLoggable juneLoggable = JuneLoggable.getInstance(application());
		juneLoggable.logEvent("first", "t1");
		await(() -> pending.getAll().size() == 1);
		juneLoggable.logEvent("second", "t2");
		await(() -> pending.getAll().size() == 2);

		// A restart while the server is still down must leave both kept entries in place rather
		// than drop them.
		TinyRunHost.freshJuneLoggable();
		Robolectric.buildActivity(TinyRunProxyActivity.class).setup();
		await(() -> pending.getAll().size() == 2);

		// With the server back, a fresh start sends both kept events in one batch and empties the
		// store.
		TinyRunHost.freshJuneLoggable();
		metricsServer.start();
		Robolectric.buildActivity(TinyRunProxyActivity.class).setup();
		assertEquals(new TreeSet<>(Arrays.asList("first", "second")), eventNames(metricsServer.nextBatch(10)));
		assertEquals(0, pending.getAll().size());

		// A later event is posted on its own; the already sent events are not resent with it.
		JuneLoggable.getInstance(application()).logEvent("third", "t3");
		assertEquals(Collections.singleton("third"), eventNames(metricsServer.nextBatch(10)));
	}

	@Test
	public void withoutNetworkAnEventShowsAToastAndIsKeptLocally() throws Exception
	{
		SharedPreferences pending = application().getSharedPreferences("logEventsPending", Context.MODE_PRIVATE);
		ConnectivityManager connectivity = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the logger treat the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		JuneLoggable.getInstance(application()).logEvent("offline", "t");
		await(() -> "No Internet!try again.".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> pending.getAll().size() == 1);
		// Two seconds with no batch shows the event was not posted.
		assertNull(metricsServer.nextBatch(2));
	}

	@Test
	public void aNewSessionGetsANewIdAndCleanupStopsPosting() throws Exception
	{
		JuneLoggable juneLoggable = JuneLoggable.getInstance(application());
		juneLoggable.logEvent("before", "t");
		JSONObject before = new JSONObject(metricsServer.nextBatch(10));
		// A new session must change both the event's si and the batch key, because the key is the
		// hash of the session id.
		juneLoggable.updateSessionId();
		juneLoggable.logEvent("after", "t");
		JSONObject after = new JSONObject(metricsServer.nextBatch(10));
		assertNotEquals(firstEvent(before).getString("si"), firstEvent(after).getString("si"));
		assertNotEquals(before.getString("key"), after.getString("key"));

		// cleanup ends the logger thread, and the join waits up to 10 seconds for it, so the event
		// logged afterwards meets a stopped logger.
		juneLoggable.cleanup();
		TinyRunHost.logThread().join(10000);
		juneLoggable.logEvent("ignored", "t");
		assertNull(metricsServer.nextBatch(2));
	}

	private static JSONObject firstEvent(JSONObject batch) throws Exception
	{
		return batch.getJSONObject("payload").getJSONArray("appmetricsevents").getJSONObject(0);
	}

	private static Set<String> eventNames(String batch) throws Exception
	{
		// Collected into a set because the order of events inside one batch isn't asserted.
		JSONArray events = new JSONObject(batch).getJSONObject("payload").getJSONArray("appmetricsevents");
		Set<String> names = new TreeSet<>();
		for (int i = 0; i < events.length(); i++)
		{
			names.add(events.getJSONObject(i).getString("name"));
		}
		return names;
	}
}
