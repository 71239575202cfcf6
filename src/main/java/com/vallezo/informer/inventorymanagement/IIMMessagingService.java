package com.vallezo.informer.inventorymanagement;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vallezo.informer.Constants;
import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.Util;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.model.CatalogRefreshAction;
import com.vallezo.informer.model.PushResponseAction;
import com.vallezo.informer.service.AndroidNotificationManager;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.service.gcm.PushTrackingManager;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;

@SuppressWarnings("ConstantConditions")
/**
 * The push messaging service class.  This is invoked when new push messages are received.
 */
public class IIMMessagingService extends FirebaseMessagingService {

	/**
	 * Constant for inspecting the intent for polling notification list.
	 */
	public static final String EXTRA_PROFILE_NAME = "notification";
	/**
	 * Constant for inspecting the intent for catalog refresh requests.<br />
	 */
	public static final String EXTRA_CATALOG_NAME = "catalog";

	/**
	 * Constant for inspecting the intent for the push message type.<br />
	 * t = Test Push Notification, c = Catalog refresh Push Notification, and m = Notification change push notifications.
	 */
	public static final String EXTRA_TYPE = "type";
	
	/**
	 * Constant for inspecting the intent for the user message.<br />
	 * This property may be null.
	 */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Constant for inspecting the intent for the unique identifier for a push message.<br />
	 * The tracking ID is used to report the arrival time of a push message to the server.<br />
	 * This property may be null.
	 */
	public static final String EXTRA_TRACKING_ID = "trackingid";

	/**
	 * Optional count appended to the text of a shown notification.
	 */
	public static final String EXTRA_COUNT = "count";

	/* This value can be modified at runtime. The initial value indicates it is shown */
	public static boolean showNotification = true;



	private volatile InformerClient client;
	private final Object clientLock = new Object();
	private volatile boolean destroyed;
	/**
	 * client and anm are set only once the bind from onCreate completes, so until then messages
	 * wait and notifications are skipped.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			client = null;
			gcmLogger.error("The Informer client has disconnected. Defensively stopping the GCM Intent service.");
			// Losing the client also stops this service, because message handling cannot proceed
			// without it.
			IIMMessagingService.this.stopSelf();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			client = ((InformerClientService.LocalBinder)service).getService();
			Class<?> activity = ((InformerApplication)getApplication()).getLaunchActivityClass();
			anm = new AndroidNotificationManager(IIMMessagingService.this, R.drawable.notification_icon, new Intent(IIMMessagingService.this, activity));
			synchronized(clientLock) {
				clientLock.notifyAll();
			}
		}
	};

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Constants.INFORMER_APP_LOGGER.info("Message arrived " + remoteMessage.getMessageId());
		super.onMessageReceived(remoteMessage);

		Logger gcmLogger = this.gcmLogger;
		InformerClient client;

		//extract the data
		Map<String,String> data = remoteMessage.getData();
		String notification = data.get(EXTRA_PROFILE_NAME);
		String message = data.get(EXTRA_MESSAGE);
		String messageType = data.get(EXTRA_TYPE);
		String notificationCount = data.get(EXTRA_COUNT);
		String idString = data.get(EXTRA_TRACKING_ID);

		// -1 means no tracking. A missing or unparsable id leaves it there, and only ids above
		// zero are reported.
		long trackingid = -1;
		try {
			if(idString != null) {
				trackingid = Long.valueOf(idString);
			}
		} catch(Throwable th) {
			//do nothing or no tracking for this payload
		}
		
		client = this.client;
		
		
		// Waits until onServiceConnected supplies the client, or the service is destroyed. The
		// bind started in onCreate is asynchronous.
		synchronized(clientLock) {
			while(client == null && !destroyed) {
				//wait until the service connection has provided the client
				gcmLogger.debug("{} has no reference to a {}. Thread will wait and check again.", this.getClass().getSimpleName(), InformerClientService.class.getSimpleName());
				try {
					clientLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				client = this.client;
			}
		}
		if(client == null) {
			return;
		}
	
		if(trackingid > 0) {
			try {
				long currentTime = System.currentTimeMillis();
				
				// When logged in, the arrival is queued on the client; otherwise
				// PushTrackingManager keeps the id and arrival time instead.
				if(client.isLoggedIn()){
					client.queuePushTracking(trackingid, currentTime);
				} else {
					PushTrackingManager.getInstance(this).add(trackingid, currentTime);
				}
		
			} catch (Exception e) {
				gcmLogger.error(e.getMessage(), e);
			}
		}
		
		// A null type becomes "" so the String switch cannot throw, and it lands in default, which
		// polls the server.
		messageType = messageType == null ? "" : messageType; 
		
		switch(messageType) {
			case "t" :
				gcmLogger.debug("Received test message: {}", data.get(EXTRA_MESSAGE));
				if(anm != null) {
					anm.showNotification(3, "Informer Test Message", data.get(EXTRA_MESSAGE), "Informer Test Message: " + data.get(EXTRA_MESSAGE));
				}
				break;
			case "c" :
				
				// Refreshes are queued only on a started client; otherwise the client syncs on its
				// own once started.
				if(client.isStarted()) {
					gcmLogger.info("Received catalog update message");
					try {
						notification = data.get(EXTRA_PROFILE_NAME);
						String catalog = data.get(EXTRA_CATALOG_NAME);
						client.queueAction(new CatalogRefreshAction(notification, catalog, null));
					} catch (ISException e) {
						gcmLogger.error("Failed to respond to a catalog update", e);
					}
				} else {
					gcmLogger.info("Catalog Update Push message received, but client is not started. Once started, a the client will actively sync, so this push message will be (safely) ignored.");
				}
				
				
				
				break;
			case "m" :
				message = message != null ? message : "";
				// A count of "5" appends " (5)", so message "Parts ready" shows as "Parts ready
				// (5)".
				notificationCount = notificationCount != null ? " (" + notificationCount + ")" : ""; 

				// Shown only if the payload names a profile, showNotification is on and anm
				// exists; then falls through to poll.
				if(notification != null) {
					if(showNotification) {
						if(anm != null) {
							anm.showNotification(2, "New notifications", message + notificationCount, message);
						}
					}
				}
				//fall through: every other message type also polls the server
			default :
				if(client.isStarted()) {
					gcmLogger.info("Push message received. Queueing poll of the server for updates.");
					try {
						notification = data.get(EXTRA_PROFILE_NAME);
						client.queueAction(new PushResponseAction(notification));
					} catch (Exception e) {
						gcmLogger.error("Failed to queue a server poll", e);
					}
				} else {
					gcmLogger.info("Push message received, but client is not started. Once started, a the client will actively sync, so this push message will be (safely) ignored.");
				}
				
				break;
		}

		// Every message of any type records its arrival time, in ISO 8601, in the "informer"
		// preferences.
		SharedPreferences sp = getSharedPreferences("informer", MODE_PRIVATE);
		sp.edit().putString("isinf.gcm.pulsecheck.lastmsg", Util.getDateAsISO8601String(new Date())).apply();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		Intent intent  = new Intent(this, ((InformerApplication)getApplication()).getServiceClass());
		bindService(intent, connection, BIND_AUTO_CREATE);
	}

	private AndroidNotificationManager anm;
	private Logger gcmLogger = Constants.INFORMER_GCM_LOGGER;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the bind from onCreate, then closes the tracking manager that onMessageReceived
		// may have written to.
		destroyed = true;
		synchronized(clientLock) {
			clientLock.notifyAll();
		}
		unbindService(connection);
		
		PushTrackingManager manager = PushTrackingManager.getInstance(this);
		manager.close();
	}


}
