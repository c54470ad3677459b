/*
 * Collects analytics events in one process-wide logger and posts them in batches as JSON. logEvent
 * builds each event on a fresh thread from the static event template, appends it to the shared
 * cache and notifies it; the LogEvents worker thread waits on the cache, places every cached event
 * in the header template's payload array, adds a "key" hashed from the session id, and sends or
 * stores the batch. Batches that cannot be sent are split into events saved in the
 * "logEventsPending" preferences, which the next construction loads back into the cache.
 * getInstance must come first, since it sets the context every other step reads.
 */
package com.solrirel.tinyrun;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JuneLoggable 
{
	public static final int WHAT_DATA_CATEGORY_LOGO = 1;
	public static final int WHAT_DATA_SCORE_GEMS = 0;
	
	/**
	 * Created once by getInstance and returned on every later call.
	 */
	private static JuneLoggable juneLoggable;
	private static final String TAG = JuneLoggable.class.toString();
	/**
	 * The header holds payload, which holds the events array, so replacing the array in payload
	 * changes what every header copy that shares payload will contain.
	 */
	private static JSONObject header;
	private static JSONObject event;
	private static JSONObject payload;
	private static JSONArray appMetricsEventsJson;
	private static final String JUNE_LOGGABLE_URL = "https://api.metrics-sync.example/scores/sync";
	private static final String DEBUG_JUNE_LOGGABLE_URL = "https://api.local.metrics-sync.example:443/scores/sync";
	private static LogEvents logEvents;
	/**
	 * Replaced by updateSessionId; its SHA-256 becomes the "key" of each batch.
	 */
	private static String currentSessionId = null;
	private static String APP_NAME;
	
	/**
	 * Key lists for the JSONObject copy constructor, which copies only the named keys, shallowly.
	 */
	private static String[] headerNames = {"ai", "cl", "payload"};
	private static String[] eventNames = {"di", "app", "bundle", "v"};
	// HEADER TEMPLATE: "ai", "cl", "payload"-->"appmetricsevents":[{ EVENT TEMPLATE }]
	// EVENT TEMPLATE: "di", "app", "bundle", "v", "name", "si", "uts", "data"
	private static final int AI = 0;
	private static final int CL = 1;
	private static final int PAYLOAD = 2;
	
	
	private static final int DI = 0;
	private static final int APP = 1;
	private static final int BUNDLE = 2;
	private static final int V = 3;		
	
	/**
	 * Queue of events waiting to be sent; it is also the monitor the worker waits on and that
	 * logEvent and cleanup notify.
	 */
	private static LinkedList<JSONObject> cache;
	/**
	 * One request object is reused for every send; each send replaces its entity.
	 */
	private static HttpPost httpPost;
	private StringEntity entity;
	private static Context mainContext;
	/**
	 * Set to false by cleanup so the worker thread leaves its loop.
	 */
	private static boolean continueToRun = true;

	
	private Gson eventSerializer;
	
	private SharedPreferences sharedPrefsLoggable;
    private SharedPreferences.Editor sharedPrefsLoggableEditor;
  
	
	/**
	 * The context is kept only on the first call; later calls ignore their argument and return the
	 * existing instance.
	 */
	public static synchronized JuneLoggable getInstance(Context newMainContext)
	{
		if (juneLoggable == null)
		{
			mainContext = newMainContext;
			juneLoggable = new JuneLoggable();
			if(mainContext.getPackageName().contains("paid"))
			{
				APP_NAME = "TinyRunAndroid";
			}
			else
			{
				APP_NAME = "TinyRunAndroid";
			}
		}
		return juneLoggable;
		
	}


	private JSONObject getHeaderJson()
	{
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(header,headerNames);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	private JSONObject getEventJson()
	{
		JSONObject jsonObject = null;
		try
		{
			// Gives a fresh object holding only di, app, bundle and v, so per-event fields never
			// land in the template.
			jsonObject = new JSONObject(event,eventNames);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject;  
		
	}
	
	private JuneLoggable()
	{
		// Each instance starts a new session.
		currentSessionId = UUID.randomUUID().toString();
		
		 httpPost = new HttpPost(JUNE_LOGGABLE_URL);
		 httpPost.setHeader("Content-type", "application/json");
	    
		header = new JSONObject();
		event = new JSONObject();
		payload = new JSONObject();
        appMetricsEventsJson = new JSONArray();
        try 
        {
			header.put(headerNames[AI], "Appmetrics");
			header.put(headerNames[CL], "0.6.2");
			header.put(headerNames[PAYLOAD], payload);
			// The array is attached after payload is already in the header; since both are
			// references, the header sees it.
			payload.put("appmetricsevents", appMetricsEventsJson);
			event.put(eventNames[APP], "TinyRunAndroid");
			event.put(eventNames[V], "1.0");
			// The device id is computed once here and shared by every event copied from this
			// template.
			event.put(eventNames[DI], getUniqueIdFromDevice(mainContext));
			event.put(eventNames[BUNDLE], mainContext.getPackageManager().getPackageInfo(mainContext.getPackageName(), 0).versionName);
		} 
        catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
        catch (JSONException e) 
        {
			e.printStackTrace();
		}
        
        // Holds events that could not be delivered, one per key.
        sharedPrefsLoggable = mainContext.getSharedPreferences("logEventsPending", Context.MODE_PRIVATE);
		sharedPrefsLoggableEditor = sharedPrefsLoggable.edit();
		
        cache = new LinkedList<JSONObject>();
        
        eventSerializer = new Gson();
        
        // Needs the preferences and the empty cache set up above, so it must follow them.
        loadCacheWithLocallySavedLogEvents();
        
        // The LogEvents constructor starts the worker thread immediately, so it comes last, after
        // the cache and templates exist.
        logEvents = new LogEvents();
	}
	
	/**
	 * Builds a UUID from hashes of three identifiers, with the ANDROID_ID hash as the high 64 bits
	 * and the device id and SIM serial hashes packed into the low 64. For example, hashes of 1 and
	 * 2 give a low half of 0x0000000100000002. Missing values become the text "null" and still
	 * hash.
	 */
	public static String getUniqueIdFromDevice(Context context)
	{
		final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
	    final String tmDevice = "" + tm.getDeviceId();
	    final String tmSerial = "" + tm.getSimSerialNumber();
	    final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

	    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	    return deviceUuid.toString();

	}
	
	@SuppressWarnings("unchecked")
	private void loadCacheWithLocallySavedLogEvents()
	{
		Gson gson = new Gson();
		// Every stored value was Gson-encoded by logLocally, so fromJson with String.class strips
		// that encoding back to the event's JSON text.
		Map<String,String> savedLogEvents = (Map<String,String>)sharedPrefsLoggable.getAll();
		Iterator<String> iterator = savedLogEvents.values().iterator();
		if (!savedLogEvents.isEmpty())
		{
			while(iterator.hasNext())
			{
				String event = gson.fromJson(iterator.next(), String.class);
				try 
				{
					cache.add(new JSONObject(event));
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			// Clearing after the load stops the same events being loaded again; from here on they
			// exist only in the cache until sent or saved again.
			sharedPrefsLoggableEditor.clear();
			sharedPrefsLoggableEditor.commit();
		}
		else
		{
			return;
		}
		
	}
	
	
	/**
	 * Replaces the default connection manager with a ThreadSafeClientConnManager over the same
	 * params and scheme registry, so the client can be shared between threads; each call builds a
	 * new client.
	 */
	public static DefaultHttpClient getThreadSafeClient() 
	{  
		  DefaultHttpClient client = new DefaultHttpClient();  
		  ClientConnectionManager mgr = client.getConnectionManager();  
		  HttpParams params = client.getParams();  
		  client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,  
		      mgr.getSchemeRegistry()), params);
		  return client;  
	}
	 
	public void logEvent(final String eventCode, final String gcmDeviceToken) throws Exception
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				
				JSONObject newJsonObject = getEventJson();
				try
				{
				    newJsonObject.put("si",currentSessionId);
					newJsonObject.put("name", eventCode);
					// Unix time in seconds.
					newJsonObject.put("uts", Calendar.getInstance().getTimeInMillis()/1000);
				    
					JSONObject eventDataObject = new JSONObject();
					
					newJsonObject.put("data", eventDataObject);
					
					eventDataObject.put("CS", 1);
					eventDataObject.put("HS", 1);
					eventDataObject.put("di", getUniqueIdFromDevice(mainContext));
					eventDataObject.put("HR", 1);
					eventDataObject.put("token", gcmDeviceToken);				
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// In finally, so an event is queued even when filling one of its fields
					// failed.
					cache.addLast(newJsonObject);
				}
				synchronized(cache)
				{
					// Wakes the worker if it is waiting on an empty cache.
					cache.notify();
				}
				
			}
			}).start(); 
	}

	/**
	 * Later events and batch keys use the new id.
	 */
	public void updateSessionId()
	{
		currentSessionId = UUID.randomUUID().toString();
	}
	
	public void cleanup()
	{
		new Thread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				 // The flag is set before the notify so a waiting worker wakes, finds it false and
				 // returns.
				 continueToRun = false;
				synchronized (cache) 
				{
					cache.notify();
				}
				return;
			}
		}).start();
		
		
	}

	public static boolean isNetworkAvailable(Context context) 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Only checks that some network is active, not that the server can be reached.
	    return connectivityManager.getActiveNetworkInfo() != null;
	}
	
	private class LogEvents implements Runnable
	{
		private Thread logThread; 
		private boolean logEventSent = false;
		
		public LogEvents()
		{
			this.logThread = new Thread(this);
			logThread.start();
		}
		
		@Override
		public void run() 
		{
			// Toast.makeText on this thread needs a Looper, so one is prepared before the loop.
			Looper.prepare();
	        while(continueToRun)
	        {
	        	synchronized (cache) 
	        	{
					if(cache.isEmpty())
					{
						try 
						{
							cache.wait();
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					// Checked again after waking so a cleanup notify ends the thread instead of
					// sending a batch.
					if(continueToRun)
					{
						// The copy shares payload with the template, so the array set just below
						// is what this batch carries.
						JSONObject jsonObject = getHeaderJson();
						int i=0;
						try 
						{
							// A new array for each batch, so earlier batches are not resent.
							payload.put("appmetricsevents", appMetricsEventsJson = new JSONArray());
							for(i=0; i < cache.size(); i++)
							{
								appMetricsEventsJson.put(i, cache.get(i));
							}
						
							// Hex text of the session id's SHA-256.
							jsonObject.put("key",bin2hex(getHash(currentSessionId)));
							if(isNetworkAvailable(mainContext))
							{
								// Sending happens on another thread, so the worker goes on to
								// clear the cache without waiting for the response.
								sendToServerOrLocallySave(jsonObject);
							}
							else
							{
								Toast.makeText(mainContext, "No Internet!try again.", Toast.LENGTH_LONG).show();
								logLocally(jsonObject);
							}
							logEventSent = true;
							
							
						} 
						catch (JSONException e)
						{
							Log.d(TAG, "Logging Locally, June Loggable server possibly down, try later");
							e.printStackTrace();
							for(int j=i; j<cache.size();j++)
							{
								logLocally(cache.get(j));
							}
							logEventSent = false;
						}
						// The cache is emptied after every batch, whether it was sent, saved or
						// failed.
						cache.clear();
					}	
					else
					{
						return;
					}
		            
				}
	        }
		}
		
	}
	
	private void sendToServerOrLocallySave(final JSONObject eventObject)
	{
		new Thread(new Runnable()
		{
			
			@Override
			public void run() 
			{
				boolean logEventSent = false;
				try 
				{
					entity = new StringEntity(eventObject.toString());
					logEventSent = true;
				} 
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
					logEventSent = false;
				}
				if(logEventSent)
				{
					entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
					httpPost.setEntity(entity);
					try
					{
						// Any response, whatever its status code, counts as sent; only an
						// exception leads to local saving.
						HttpResponse response = getThreadSafeClient().execute(httpPost);
						Log.d(TAG, "ReasonPhrase "+response.getStatusLine().getReasonPhrase());
						Log.d(TAG, "Status Code "+response.getStatusLine().getStatusCode());
						Log.d(TAG, "Logged Event locally :"+eventObject.toString());
						logEventSent = true;
					} 
					catch (ClientProtocolException e)
					{
						Log.d(TAG, "Logging Locally, June Loggable server possibly down, try later");
						e.printStackTrace();
						logEventSent = false;
					} 
					catch (IOException e)
					{
						Log.d(TAG, "Logging Locally, June Loggable server possibly down, try later");
						e.printStackTrace();
						logEventSent = false;
					}
				}	
				if(!logEventSent)
				{
					logLocally(eventObject);
				}
			}
		}).start();
		
	}

	private void logLocally(JSONObject eventObject)
	{
		try {
			// Takes the batch apart and saves each event separately, Gson-encoded, under a random
			// long key, which loadCacheWithLocallySavedLogEvents later decodes.
			JSONArray events = eventObject.getJSONObject("payload").getJSONArray("appmetricsevents");
			for (int i = 0; i < events.length(); i++)
			{
				String event = events.getString(i);
				String eventJson = eventSerializer.toJson(event);
				sharedPrefsLoggableEditor.putString(String.valueOf(new Random().nextLong()), eventJson);
				// Committing inside the loop writes each event out before the next one is handled.
				sharedPrefsLoggableEditor.commit();
				Log.d(TAG, "Logged Event locally :"+eventJson);
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public byte[] getHash(String toHash) 
	{
		MessageDigest digest = null;
		try 
		{
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e1)
		{

			e1.printStackTrace();
		}
		digest.reset();
		// SHA-256 always yields 32 bytes, so bin2hex returns 64 hex characters here.
		return digest.digest(toHash.getBytes());
	}

	// Convert bin to hex
	static String bin2hex(byte[] hash) 
	{
	    // BigInteger with signum 1 reads the bytes as a positive number and the width pads leading
	    // zeros; bytes {0x0A, 0xFF} give 2815 and width 4, so "0AFF".
	    return String.format("%0" + (hash.length*2) + "X", new BigInteger(1, hash));
	}

}
