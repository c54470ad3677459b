package com.solrirel.tinyrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host's part for the app under Robolectric: the device's GCM service, and the app's process starting anew. */
final class TinyRunHost
{
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private TinyRunHost()
	{
	}

	static Application application()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * GCMRegistrar.checkDevice only looks for this package, so installing it makes the device
	 * count as having GCM.
	 */
	static void installGcmService()
	{
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(application().getPackageManager()).installPackage(gsf);
	}

	/** Delivers a GCM broadcast as the GCM service does, and waits until GCMIntentService has handled it. */
	static void deliver(Intent intent) throws Exception
	{
		// The GCM service sends its broadcasts with the app's package as the category.
		application().sendBroadcast(intent.addCategory(application().getPackageName()));
		// Runs the receiver, which starts GCMIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records started services, so the service is built from that intent and
		// run here.
		Intent started = shadowOf(application()).getNextStartedService();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		// An IntentService handles the intent on its own thread and stops itself afterwards.
		await(() -> shadowOf(service).isStoppedBySelf());
	}

	/** Starts JuneLoggable from fresh statics, as a new process of the app would, after ending the running one. */
	static void freshJuneLoggable() throws Exception
	{
		JuneLoggable running = (JuneLoggable) staticField("juneLoggable").get(null);
		// Ends the running log thread first, so two threads never share the store.
		if (running != null && logThread().isAlive())
		{
			running.cleanup();
			logThread().join(10000);
		}
		// continueToRun true and no instance, so the next getInstance starts over.
		staticField("continueToRun").set(null, true);
		staticField("juneLoggable").set(null, null);
	}

	static Thread logThread() throws Exception
	{
		// logEvents is a static of JuneLoggable, and its object holds the thread.
		Object logEvents = staticField("logEvents").get(null);
		Field logThread = logEvents.getClass().getDeclaredField("logThread");
		logThread.setAccessible(true);
		return (Thread) logThread.get(logEvents);
	}

	static void await(Callable<Boolean> condition) throws Exception
	{
		// The condition is checked every 20 ms for up to 10 s. A condition that is already true
		// returns at once.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
		}
	}

	private static Field staticField(String name) throws Exception
	{
		Field field = JuneLoggable.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
