/*
 * Runs the app as a demo rather than as a check. It launches TinyRunProxyActivity on a device that
 * has the GCM service, prints the REGISTER request the app sends, and answers it with a random
 * registration id. It then delivers one push message and prints every notification posted. The
 * message text comes from the message system property, with a default when that is unset. The
 * local MetricsServer runs throughout so the token upload has somewhere to go.
 */
package com.solrirel.tinyrun;

import static com.solrirel.tinyrun.TinyRunHost.application;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.example.metrics.MetricsServer;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the app in Robolectric as a user meets it, playing the GCM service's part: mvn -B test -Dtest=TinyRunLaunch -Dmessage="..." */
@RunWith(RobolectricTestRunner.class)
public class TinyRunLaunch
{
	@Test
	public void launch() throws Exception
	{
		MetricsServer metricsServer = new MetricsServer();
		metricsServer.start();
		try
		{
			TinyRunHost.installGcmService();
			Robolectric.buildActivity(TinyRunProxyActivity.class).setup();
			Intent register = shadowOf(application()).getNextStartedService();
			System.out.println("GCM service: REGISTER request from sender " + register.getStringExtra("sender"));
			TinyRunHost.deliver(new Intent(TinyRunHost.REGISTRATION).putExtra("registration_id", UUID.randomUUID().toString()));
			// Drains the token upload batch, waiting up to 10 seconds; its content isn't checked.
			metricsServer.nextBatch(10);
			TinyRunHost.deliver(new Intent(TinyRunHost.RECEIVE).putExtra("message", System.getProperty("message", "Hello from TinyRun")));
			NotificationManager notificationManager = (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification notification : shadowOf(notificationManager).getAllNotifications())
			{
				System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		finally
		{
			metricsServer.stop();
		}
	}
}
