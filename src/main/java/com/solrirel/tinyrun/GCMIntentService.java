/*
 * Handles Google Cloud Messaging callbacks for the app. registerForPush asks GCMRegistrar for a
 * registration id when none is stored, and the later onRegistered callback passes the token to
 * JuneLoggable as an "updateGCMToken" event. Incoming messages and deleted-message notices become
 * a status-bar notification that opens TinyRunProxyActivity, while errors are only logged. getPost
 * and getRequestString build a JSON POST request with a device-describing User-Agent and a flat
 * JSON body from string pairs.
 */
package com.solrirel.tinyrun;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class GCMIntentService extends GCMBaseIntentService 
{
	 private static final String TAG = "GCMIntentService";
	 /**
	  * The same sender id goes to the base class constructor and to GCMRegistrar.register, so
	  * registration and message handling use one sender.
	  */
	 public static final String GCM_SENDERID = "YOUR_GCM_SENDER_ID";
	 
	 /**
	 * Default construtor call parent constructor with the GCM senderID
	 */
	 public GCMIntentService() 
	 {
		super(GCM_SENDERID);
	 }
	 /**
	  * Built on the first getPost call and kept for the rest of this instance's life.
	  */
	 private String userAgent = null;

	  /**
	   * Attempts to register the application in the server for push notifications
	   * Checks if device is compatible and if the device is already registered.
	   */
	  public static void registerForPush(Context context)
	  {
	    try
	    {
	      // checkDevice throws when the device cannot use GCM; the catch below keeps that from
	      // escaping to the caller.
	      GCMRegistrar.checkDevice(context);
	      final String regId = GCMRegistrar.getRegistrationId(context);
	      // An empty id means nothing is stored yet; register is asynchronous and its result
	      // arrives later in onRegistered.
	      if (regId.equals(""))
	      {        
	        GCMRegistrar.register(context, GCM_SENDERID);
	      }
	      else 
	        Log.d("SPLASH GCM REGISTRATION","Already registered");
	    } 
	    catch(Exception ex)
	    {
	      ex.printStackTrace();
	    }
	    
	  }
	  
	  @Override
	  protected void onRegistered(Context inContext, String inRegId)
	  {
	    Log.i(TAG, "Device registered: regId = " + inRegId);
	    updateGCM(inContext, inRegId);
	  }
	  
	  private void updateGCM(Context context, String gcmDeviceToken)
	  {
		  // getInstance only uses this context if the logger has not been created yet.
		  JuneLoggable juneLoggable = JuneLoggable.getInstance(context);
		  try
		  {
			  // logEvent returns at once and builds and queues the event on its own thread.
			  juneLoggable.logEvent("updateGCMToken",gcmDeviceToken);
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
	  
	  
	  @Override
	  protected void onUnregistered(Context inContext, String inRegId)
	  { 
	    Log.i(TAG, "Device unregistered");
	    // isRegisteredOnServer only decides what is logged here; no state is changed.
	    if(!GCMRegistrar.isRegisteredOnServer(inContext))
	      Log.i(TAG, "Ignoring unregister callback");
	  }
	  
	  public String getCallBack(String unused)
	  {
	    return "Call back Successful";
	  }
	 
	 
	 @Override  
	 protected void onMessage(Context context, Intent intent) 
	 {
		 Log.i(TAG, "Received message");
		 
		 // Concatenating with "" turns a missing "message" extra into the text "null" instead of a
		 // null reference.
		 generateNotification(context, ""+ intent.getExtras().getString("message"));
		 
	      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	      // Asking for one task returns at most the front task, whose top activity's package shows
	      // whether this app is in the foreground.
	      List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
	      if (!taskInfo.isEmpty())
	      {
	    	  
	    	  final ComponentName componentName = taskInfo.get(0).topActivity;
	        if(!(componentName.getPackageName().equals(context.getPackageName())))       //App not in foreground
	        {
	        	generateNotification(context, ""+ intent.getExtras().getString("message"));
	        }
	      }
	 }

	 

	 @Override   
	 protected void onDeletedMessages(Context context, int total) 
	 {   
	   Log.i(TAG, "Received deleted messages notification");
	   String message = "Received deleted messages notification";
	   generateNotification(context, message);
	 }  
	 
	 @Override  
	 public void onError(Context context, String errorId) 
	 {
	   Log.i(TAG, "Received error: " + errorId);   
	 } 
	 
	 @Override  
	 protected boolean onRecoverableError(Context context, String errorId) 
	 {
	    // log message   
	    Log.i(TAG, "Received recoverable error: " + errorId);  
	    // Returning the base class result keeps its retry decision for this error.
	    return super.onRecoverableError(context, errorId); 
	   }
  
	 /**
	   * Create a notification to inform the user that server has sent a message.
	   */
	   private static void generateNotification(Context context, String message) 
	  {  
		 int icon = R.drawable.app_icon;
		 long when = System.currentTimeMillis();
	     NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	     Notification notification = new Notification(icon, message, when);
	     String title = context.getString(R.string.app_name);
	     Intent notificationIntent = new Intent(context, TinyRunProxyActivity.class);
	     	notificationIntent.setAction(Intent.ACTION_MAIN);
	        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        // NEW_TASK is required to start an activity from a non-activity context such as this
	        // service; SINGLE_TOP reuses the activity if it is already on top.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	     // Request code 0 and flags 0 mean every notification uses an equal PendingIntent.
	     PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,0);
	     notification.setLatestEventInfo(context, title, message, intent);
	     // AUTO_CANCEL removes the notification once the user taps it.
	     notification.flags |= Notification.FLAG_AUTO_CANCEL;
	     // Notification id 0 is fixed, so each new notification replaces the one already shown.
	     notificationManager.notify(0, notification);
	   }
	   
	private HttpPost getPost(String jsonString, String loggableURL)
	{		
	 	HttpPost httpPost = new HttpPost(loggableURL);
		httpPost.setHeader("Content-type", "application/json");
		httpPost.setHeader("Accept", "application/json");
		try
		{
			if (userAgent == null)
			{
    			// Gives text like "pkg/1.2 (unknown,Android OS 19,Maker
    			// Model-Product,Scale/1.0000)"; if the package lookup fails, userAgent stays null
    			// and the next call tries again.
    			userAgent = getPackageName()+"/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName+" (unknown,Android OS "+ Build.VERSION.SDK_INT +","+Build.MANUFACTURER+" "+Build.MODEL+"-"+Build.PRODUCT+",Scale/1.0000)";
			}
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		httpPost.setHeader("User-Agent", userAgent);
		try 
		{
			httpPost.setEntity(new StringEntity(jsonString));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return httpPost;

	}
	/**
	 * Builds one flat JSON object from the map; values that Integer.valueOf can parse are written
	 * bare, others quoted, so {"a"="5","b"="x"} gives {"a":5,"b":"x"} in keySet order. The map
	 * must hold at least one entry, because the last key is read after the loop.
	 */
	private String getRequestString(Map<String, String> keyValuePairs)
	{
		StringBuilder jsonString = new StringBuilder();

		
		String []keyArray = keyValuePairs.keySet().toArray(new String[keyValuePairs.size()]);
		int endIndex = 0;
		jsonString.append("{");
		// The loop stops one short of the end, leaving endIndex on the last key so it can be
		// written with the closing brace instead of a comma.
		for(endIndex = 0; endIndex < keyValuePairs.size() - 1; endIndex++)
		{
			Integer intValue; 
			try
			{
				// Integer.valueOf either returns a value or throws, so the exception alone decides
				// between bare and quoted output.
				intValue = Integer.valueOf(keyValuePairs.get(keyArray[endIndex]));
				if (intValue != null)
				{
					jsonString.append("\""+keyArray[endIndex]+"\":"+keyValuePairs.get(keyArray[endIndex])+",");
				}
			}
			catch(NumberFormatException e)
			{
				jsonString.append("\""+keyArray[endIndex]+"\":\""+keyValuePairs.get(keyArray[endIndex])+"\",");
			}							
		}
		try
		{
			Integer intValue = Integer.valueOf(keyValuePairs.get(keyArray[endIndex]));
			if (intValue != null)
			{
				jsonString.append("\""+keyArray[endIndex]+"\":"+keyValuePairs.get(keyArray[endIndex])+"}");
			}
		}
		catch( NumberFormatException e)
		{
			jsonString.append("\""+keyArray[endIndex]+"\":\""+keyValuePairs.get(keyArray[endIndex])+"\"}");
		}
		
		
		return jsonString.toString();
	}
}
