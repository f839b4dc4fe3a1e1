/*
 * Runs as an Android service that registers the device with an HTTP endpoint, keeps an MQTT
 * connection open with the returned id and token, and turns incoming MessagePack packets into
 * notifications, broadcasts or callbacks. onStartCommand queues start on the single-thread
 * starter. start loads stored credentials from private preferences, registering first through
 * ensureRegistered and registerDevice when they are missing, and connect then builds a fresh
 * client. Incoming messages reach handleIncoming, which holds a partial wake lock while
 * dispatchPacket decodes the packet type and acknowledges push and chat packets. Every topic built
 * for subscribe, unsubscribe and publish uses installationId and appKey, so connect must have run
 * before those calls.
 */
package ir.alletix.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ir.alletix.PushObject;
import ir.alletix.abrinproto.AlletixProtoException;
import ir.alletix.abrinproto.AlletixProtoSecurityException;
import ir.alletix.entities.AlletixMessage;
import ir.alletix.entities.DataMessageBuffer;
import ir.alletix.entities.EventSource;
import ir.alletix.entities.MessageAckPacket;
import ir.alletix.entities.MessageAcks;
import ir.alletix.entities.MessageBuffer;
import ir.alletix.entities.Packet;
import ir.alletix.entities.PushMessageBuffer;
import ir.alletix.entities.StatusMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

import com.github.kevinsawicki.http.HttpRequest;

import unnamed.CallbackBridge;
import unnamed.ConnectionListener;
import unnamed.ConnectOptions;
import unnamed.DelayedNotificationRunnable;
import unnamed.EventBroadcastListener;
import unnamed.ActivationListener;
import unnamed.AliasChangeListener;
import unnamed.NCenterCallback;
import unnamed.NCenterClient;
import unnamed.NCenterClientImpl;
import unnamed.NCenterServiceImpl;
import unnamed.RegisterListener;
import unnamed.RequestStatusListener;
import unnamed.TagBroadcastListener;
import unnamed.TaggingListener;

public class NCenter extends Service {
	/**
	 * Static, so it is shared by every instance. It is used as the broker password in connect,
	 * filled by loadRegistrationState or a successful registration, and cleared by
	 * unregisterDevice.
	 */
	private static String token = null;
    /**
     * Created lazily by acquireWakeLock and released by releaseWakeLock. It is separate from the
     * CPU lock used for packet handling.
     */
    PowerManager.WakeLock screenWakeLock;
	/**
	 * Created on first use and held only while handleIncoming dispatches one packet.
	 */
	private PowerManager.WakeLock cpuWakeLock = null;
	private String wakeLockTag = "abrinwakelock";
	/**
	 * Read from preferences under the package-name key, which is where registerDevice stores the
	 * manifest app id.
	 */
	private String appKey = null;
	/**
	 * The "regid" returned by registration. It is the broker user name and client id, and the
	 * first segment of every subscription topic.
	 */
	private String installationId = null;
	/**
	 * Milliseconds. connect sleeps this long before building a new client, and nextRetryDelay
	 * grows it.
	 */
	public long retryDelay = 0;
	private MessagePack serializer;
	/**
	 * Belongs to the current client. releaseSessionResources stops it before the client is
	 * replaced or disconnected.
	 */
	private ConnectionListener connectionListener;
	/**
	 * Must be assigned before chat, event or status packets arrive. dispatchPacket calls it
	 * without a null check; the resulting exception is caught there, and a chat packet is then
	 * left unacknowledged.
	 */
	public NCenterCallback callbacks;
	/**
	 * Loaded lazily by getPrefs. unsubscribeGroup and clearCredentials read this field directly,
	 * so getPrefs must already have run; start ensures this through loadRegistrationState.
	 */
	public SharedPreferences prefs;
	/**
	 * Null until connect runs, and set back to null by disconnect. The subscribe and publish
	 * methods dereference it, so they need a prior connect.
	 */
	private NCenterClient client;
	// Registering and connecting use the network and may wait, so they run here, one at a time, off the main thread.
	public final ExecutorService starter = Executors.newSingleThreadExecutor();

	/**
	 * getIdentifier returns 0 for an unknown or empty name. Turning that into an exception lets
	 * callers catch it and keep their defaults, for example when the metadata left an icon name
	 * empty.
	 */
	private int getResourceId(String name, String type) throws ResourceNotFoundException {
		int id = getApplicationContext().getResources().getIdentifier(name,
				type, getApplicationContext().getPackageName());

		if (id == 0)
			throw new ResourceNotFoundException();

		return id;
	}

	/**
	 * One MessagePack instance is created on first use and reused for every read and write.
	 */
	private MessagePack getSerializer() {

		if (serializer == null) {
			serializer = new MessagePack();
		}
		return serializer;
	}

	/**
	 * Returns "" rather than null when the key is missing or not a string. A missing key therefore
	 * passes null checks, and callers need a length check.
	 */
	private String getJsonString(JSONObject js, String name) {
		String val = "";
		try {
			val = js.getString(name);
		} catch (Exception e) {
		}

		return val;
	}

	/**
	 * Builds the topic "/installationId/appKey/tag" from the app key stored under the package-name
	 * key. It does nothing when that key, the installation id or the connection is missing. The
	 * client must exist, because isConnected is called before the try.
	 */
	public void unsubscribeGroup(int tag) {
		String packageName = prefs.getString(getApplicationContext()
				.getPackageName(), null);
		if (packageName != null && installationId != null && client.isConnected()) {

			try {
				String topic = String.format("/%s/%s/%d", installationId,
						packageName, tag);
				client.unsubscribe(topic, 1).setListener(new TagBroadcastListener(NCenter.this,
						packageName, tag));

			} catch (Exception e) {
				Log.v("ir.alletix", "Add to group failed");
			}

		}
	}

	/**
	 * Builds the topic "/installationId/appKey/tag/value/alias". String.format prints a null alias
	 * as "null", so tag 3, value "x" and no alias give "/id/key/3/x/null".
	 */
	public void subscribeMessageGroup(int tag, String value) {
		String packageName = getPrefs().getString(getApplicationContext()
				.getPackageName(), null);

		String alias = getPrefs().getString(Constants.DEVICE_ALIAS, null);

		if (packageName == null) {
			return;
		}

		try {

			if (this.installationId != null && client.isConnected()) {
				String topic = String.format("/%s/%s/%d/%s/%s", installationId,
						packageName, tag, String.valueOf(value), alias);

				client.subscribe(topic, 0, 1).setListener(
						new TaggingListener(this, packageName, tag, value));

			}

		} catch (Exception e) {
			Log.v("ir.alletix", "Add to group failed");
		}

	}

	public void handleEvent(IMqttDeliveryToken token) {
	}

	/**
	 * Posts the notification first, then starts a new thread running DelayedNotificationRunnable
	 * on every push.
	 */
	private void notifyPush(PushObject push) {

		this.buildNotification(push);
		new Thread(new DelayedNotificationRunnable(this)).start();

	}

	/**
	 * Publishes a data message to "/receiver/appKey". The length checks require an installation id
	 * of at least 32 characters, an app key of at least 10 and a receiver of at least 32. A failed
	 * check throws and is caught below, so the caller only sees a printed stack trace.
	 */
	public void sendMessage(AlletixMessage message) {
		try {
			if (this.installationId != null && this.appKey != null
					&& message.receiver != null && message.data != null
					&& this.installationId.length() >= 32
					&& this.appKey.length() >= 10
					&& message.receiver.length() >= 32) {

				String topic = String.format("/%s/%s", message.receiver,
						this.appKey);

				DataMessageBuffer buffer = new DataMessageBuffer();
				buffer.setMsgItemId(message.session);
				buffer.setTopic(topic);
				buffer.setToClientId(message.receiver);
				buffer.setBody(message.data);
				buffer.setFrom(this.installationId);
				buffer.setCreator(this.installationId);

				// The buffer is serialized with MessagePack into a byte array that becomes the
				// MQTT payload.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Packer outwriter = getSerializer().createPacker(out);
				outwriter.write(buffer);
				outwriter.flush();

				MqttMessage payload = new MqttMessage(out.toByteArray());

				payload.setQos(0);

				this.client.publish(topic, payload, (byte) 5, null);

			} else {
				throw new SecurityException(
						"دستگاه به درستی ثبت نشده یا پارامتر ها مقدار دهی نشده است.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * topicParts comes from splitting a topic that begins with "/". For example, "/id/key/3" gives
	 * ["", "id", "key", "3"], so index 2 is the second path segment, here the app key. It is used
	 * both in the ack and as the broadcast action prefix.
	 */
	private final void handlePushNotification(PushMessageBuffer buffer,
			String[] topicParts) throws Exception {

		Log.v("ir.alletix", "PushNotification received... ");

		// The ack is built before the metadata is parsed, so it is sent even when the metadata is
		// invalid.
		MessageAcks ack = new MessageAcks();
		ack.addPacket(new MessageAckPacket(buffer.getUid(), this.installationId,
				topicParts[2], buffer.getMsgItemId(), Constants.ACK_TYPE_PUSH_NOTIFICATION));

		PushObject push = new PushObject(buffer.getUid(), buffer.getTitle(),
				buffer.getBody());

		int pushType = 1;

		try {
			/*
			 * Push metadata will contain such values as:
			 * metadata{"showtype":1,"activity":"com.activity.class",
			 * "pushiconbig"
			 * :"icon_big","pushicon":"icon_small","pushsound":"sound"
			 * ,"pushpic":"pic",pushshowid:4}
			 */
			JSONObject meta = new JSONObject(buffer.getMetadata());

			// getJsonInt returns 0 for a missing key, so zero or negative values keep pushType at
			// 1.
			int n = getJsonInt(meta, "showtype");

			// showtype defaults to 1 when missing
			if (n > 0) {
				pushType = n;
			}

			String activityClass = getJsonString(meta, "activity");
			String icon = getJsonString(meta, "pushicon");
			String bigIcon = getJsonString(meta, "pushiconbig");
			String sound = getJsonString(meta, "pushsound");
			String picture = getJsonString(meta, "pushpic");
			int pushShowId = getJsonInt(meta, "pushshowid");

			// Each setter has its own try, so one bad value does not stop the others. loadClass
			// throws for an activity name the class loader cannot find, and the push then opens
			// nothing.
			try {
				if (activityClass != null && activityClass.length() > 0) {
					push.setActivityClass(this.getClassLoader().loadClass(
							activityClass));
				}
			} catch (Exception e) {
			}

			try {
				push.setBigIcon(bigIcon);
			} catch (Exception e) {
			}

			try {
				push.setIcon(icon);
			} catch (Exception e) {
			}

			try {
				push.setPicture(picture);
			} catch (Exception e) {
			}

			try {
				push.setSound(sound);
			} catch (Exception e) {
			}

			try {
				push.setShowID(pushShowId);
			} catch (Exception e) {
			}

		} catch (Exception e) {
			Log.w("ir.alletix",
					"metadata not provided: " + e.getMessage());
		}

		// Type 1 posts a notification and type 2 broadcasts to the app. Any other value shows
		// nothing, but the ack below is still sent.
		switch (pushType) {
		case 1:
			this.notifyPush(push);
			break;
		case 2:
			this.broadcastPush(topicParts[2], push);
			break;
		}

		// The ack goes to "/installationId" after handling. An exception escaping either branch
		// skips it, because the throws clause passes it up to dispatchPacket.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Packer outwriter = getSerializer().createPacker(out);
		outwriter.write(ack);
		outwriter.flush();

		MqttMessage payload = new MqttMessage(out.toByteArray());

		payload.setQos(0);

		this.client.publish("/" + installationId, payload, null, null);

	}

	/**
	 * Subscribes to "/installationId/appKey/topic". It does nothing without a stored app key, an
	 * installation id or a connected client.
	 */
	public void subscribeTopic(String topic) {
		String packageName = getPrefs().getString(getApplicationContext()
				.getPackageName(), null);

		if (packageName == null) {
			return;
		}

		try {
			if (this.installationId != null && client.isConnected()) {

				String sysTopic = String.format("/%s/%s/%s", this.installationId, packageName, topic);
				client.subscribe(sysTopic, 0, 4).setListener(
						new AliasChangeListener(NCenter.this, topic,
								packageName));

			}

		} catch (Exception e) {
			Log.v("ir.alletix", "Add to group failed");
		}
	}

	/**
	 * The action is the given prefix plus the message action, and setPackage keeps the broadcast
	 * inside this app. A one-shot PendingIntent with request code TYPE_MESSAGE is created and sent
	 * at once, with the intent as its fill-in.
	 */
	private void broadcastPush(String packageName, PushObject push) {

		Intent intent = new Intent(packageName + "." + Constants.ACTION_MESSAGE);
		intent.setPackage(getPackageName());
		Bundle b = new Bundle();
		b.putParcelable("notify", push);
		intent.putExtra(AlletixBaseIntentService.MESSSAGE, b);
		intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_MESSAGE);

		PendingIntent pi = PendingIntent.getBroadcast(this, AlletixBaseIntentService.TYPE_MESSAGE, intent,
				PendingIntent.FLAG_ONE_SHOT);

		try {
			pi.send(NCenter.this, AlletixBaseIntentService.TYPE_MESSAGE, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronizing on the service makes packets handled one at a time. The release after dispatch
	 * is always reached, because acquireCpuLock and dispatchPacket catch their own exceptions. A
	 * missing permission throws before the lock is taken.
	 */
	public final void handleIncoming(String topic, MqttMessage payload) {
		try {
			synchronized (NCenter.this) {
				if (checkCallingOrSelfPermission(getApplicationContext().getPackageName() + Constants.PERMISSION_STRING_ALLETIX) != PackageManager.PERMISSION_GRANTED) {
					throw new SecurityException(
							"Your app did not granted permission ir.alletix.permission.ALLETIX_MESSAGING");
				}
				byte[] src = payload.getPayload();

				this.acquireCpuLock();
				this.dispatchPacket(topic, src, payload);
				this.releaseCpuLock();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same bytes are decoded twice: first as a generic Packet only to read its type, then as
	 * the concrete class for that type.
	 */
	private final void dispatchPacket(String topic, byte[] src,
			MqttMessage payload) {

		String[] topicParts = topic.split("/");

		try {

			Packet p = getSerializer().read(src, Packet.class);

			switch (p.getPacketType()) {

			case Packet.PUSH_MESSAGE:
				PushMessageBuffer pushObject = getSerializer()
						.read(src, PushMessageBuffer.class);

				this.handlePushNotification(pushObject, topicParts);
				break;
			case Packet.CHAT_MESSAGE:
				// The callback runs before the ack, with a single id. sendDataMessageAcks
				// publishes the ack to the topic carried in the packet, or to the incoming topic
				// when that is null.
				List<String> msgIds = new ArrayList<String>();
				DataMessageBuffer msgObject = getSerializer()
						.read(src, DataMessageBuffer.class);
				callbacks.notifyMessage(msgObject.getUid(),
						msgObject.getFrom(), msgObject.getBody(),
						msgObject.getTimestamp());

				msgIds.add(msgObject.getUid());

				sendDataMessageAcks(topic, msgIds, msgObject, Constants.ACK_TYPE_DATA_MESSAGE);
				break;
			// Event and status packets are passed to callbacks and are not acknowledged.
			case Packet.EVENT_ALLETIX:
				System.err.println("EVENT Message");
				EventSource eventObject = getSerializer().read(src,
						EventSource.class);
				callbacks.notifyEvent(eventObject.getEventcode(),
						eventObject.getData(), eventObject.getSourceUID(),
						eventObject.getDateTime());
				break;
			case Packet.STATUS_MESSAGE:
				System.err.println("STATUS  Message");
				StatusMessage statusObject = getSerializer()
						.read(src, StatusMessage.class);
				callbacks.notifyPresence(statusObject.getUid(),
						statusObject.getTargetUID(), statusObject.getData(),
						statusObject.getSourceUID(),
						statusObject.getDateTime());
				break;

			// Unknown packet types are logged and not acknowledged.
			default:
				Log.e("alletix", "Unreconized Packet Please Update The SDK: "
						+ p.getPacketType());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs reconnectLoop on the calling thread, which can block that thread in a sleep and then
	 * Looper.loop.
	 */
	public void onConnectionError(Throwable e) {
		e.printStackTrace();
		this.reconnectLoop();
	}

	/**
	 * Returns 0 for a missing or non-integer key. The callers read 0 as "not provided".
	 */
	private int getJsonInt(JSONObject js, String name) {
		int val = 0;
		try {
			val = js.getInt(name);
		} catch (Exception e) {
		}

		return val;
	}

	/**
	 * Throws ResourceNotFoundException for an unknown name. BitmapFactory.decodeResource returns
	 * null when the resource cannot be decoded as a bitmap.
	 */
	private Bitmap loadBitmap(String icon) throws ResourceNotFoundException {

		int iconId = getResourceId(icon, "drawable");
		return BitmapFactory.decodeResource(getResources(), iconId);

	}

	/**
	 * A StrictMode thread policy applies only to the calling thread. start calls this on the
	 * starter thread, so the HTTP and socket work done there is not flagged.
	 */
	@SuppressLint("NewApi")
	private void relaxStrictMode() {

		try {
			if (Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void buildNotification(PushObject push) {

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				getApplicationContext());
		try {

			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(push.getBody());
			bigStyle.setSummaryText(push.getTitle());

			// The default small icon is set first so that a valid custom icon can override it
			// below. If "ic_notification" is missing, getResourceId throws to the outer catch,
			// which skips every optional field.
			mBuilder
					.setContentTitle(push.getTitle())
					.setContentText(push.getBody())
					.setSmallIcon(getResourceId("ic_notification", "drawable"))
					.setAutoCancel(true).setTicker(push.getBody())
					.setWhen(System.currentTimeMillis()).setStyle(bigStyle);

			// Optional fields each have their own try, so an unknown icon name leaves the defaults
			// in place.
			try {
				if (push.getBigIcon() != null) {
					mBuilder.setLargeIcon(loadBitmap(push.getBigIcon()));
				}

			} catch (Exception e) {
			}

			try {
				if (push.getIcon() != null) {

					mBuilder.setSmallIcon(getResourceId(push.getIcon(),
							"drawable"));
				}

			} catch (Exception e) {
			}

			try {

				// Unlike getResourceId, getRawResourceId returns 0 for an unknown name instead of
				// throwing.
				if (push.getSound() != null && push.getSound().length() > 0) {

					int soundId = getRawResourceId(push.getSound());
					mBuilder.setSound(Uri.parse("android.resource://"
							+ this.getApplicationContext().getPackageName()
							+ "/" + soundId));

				}
			} catch (Exception e) {
			}

			try {
				if (push.getActivityClass() != null) {

					Intent targetIntent = new Intent(NCenter.this,
							push.getActivityClass());
					targetIntent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// FLAG_CANCEL_CURRENT with request code 0 cancels any earlier PendingIntent
					// for the same target activity before creating the new one.
					PendingIntent contentIntent = PendingIntent
							.getActivity(NCenter.this, 0, targetIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);
					mBuilder.setContentIntent(contentIntent);
				}
			} catch (Exception e) {
				System.err.println("Error in activity clazz shower");
			}

		} catch (Exception e) {
			System.err.println("Error in activity clazz shower");
		}

		// The notification id comes from pushshowid. A push that sets pushshowid to 4 replaces any
		// notification already shown with id 4.
		mNotificationManager.notify(push.getShowID(), mBuilder.build());

	}

	/**
	 * ensureRegistered passes the manifest app key as the prefix and the new installation id as
	 * regId.
	 */
	private void broadcastRegistration(String packageName, String regId) {
		Intent intent = new Intent(packageName + "." + Constants.ACTION_REGISTER);
		intent.setPackage(getPackageName());

		intent.putExtra(AlletixBaseIntentService.REGISTER_ID, regId);
		intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_REGISTER);

		PendingIntent pi = PendingIntent.getBroadcast(NCenter.this, AlletixBaseIntentService.TYPE_REGISTER, intent,
				PendingIntent.FLAG_ONE_SHOT);

		try {
			pi.send(NCenter.this, AlletixBaseIntentService.TYPE_REGISTER, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subscribes to "/installationId/appKey/topic" without checking the connection first. A
	 * missing client or broker error is only printed.
	 */
	public final void subscribeChannel(String topic) {
		try {
			String sysTopic = String
					.format("/%s/%s/%s", this.installationId, appKey, topic);
			this.client.subscribe(sysTopic, 0, 2).setListener(new RequestStatusListener(this, topic));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Sends a status message.
	public final void sendStatus(String statusapi, String msg) {
		try {
			String statusTopic = String.format("/%s/%s", this.installationId,
					this.appKey);
			StatusMessage status = new StatusMessage(
					UUID.randomUUID().toString(), NCenter.this.appKey,
					NCenter.this.installationId, statusapi, new Date()
							.getTime(), msg);

			MqttMessage payload = new MqttMessage(getSerializer().write(status));

			payload.setQos(0);
			this.client.publishAsync(statusTopic, payload, null, null).setListener(new RegisterListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes all three credentials from preferences. It returns true only when both the
	 * installation id and the token are stored; appKey may still be null.
	 */
	private boolean loadRegistrationState() {
		this.appKey = getPrefs().getString(getApplicationContext().getPackageName(), null);
		this.installationId = getPrefs().getString(Constants.INSTALLATION_ID, null);
		NCenter.token = getPrefs().getString(Constants.TOKEN, null);
		return this.installationId != null && NCenter.token != null;
	}

	/**
	 * Returns "wait" when the device id is "wait", without sending a request. It returns null when
	 * anything throws. Otherwise it returns the token parsed from a 200 response, or null for a
	 * non-200 response or an empty token.
	 */
	private String registerDevice() {

		Map<String, String> form;
		HttpRequest request;
		URI uri;

		String appkey = null;
		String installationId = null;
		String userToken = null;
        String packageName=null;

		// Loads preferences here so that the direct uses of the field elsewhere find them set.
		prefs = getPrefs();

		try {
             packageName = getPackageName();
			// Reads the app id from manifest meta-data. A missing meta-data bundle throws, and the
			// method returns null.
			appkey = getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA)
					.metaData.getString("ir.alletix.ncloud.v1.APP_ID");

			final String deviceID = AlletixCloudService.getInstance(this)
					.getDeviceID();

			if ("wait".equalsIgnoreCase(deviceID)) {
				return "wait";
			}

			final String os = "1";
			final String deviceOsVersion = String.valueOf(Build.VERSION.SDK_INT);

			final String manufacturer = Build.MANUFACTURER;
			final String model = Build.MODEL;
			uri = URI.create(Constants.SERVICE_URI + "/register");

			form = new HashMap<String, String>();

			form.put("app", appkey);
			form.put("appname", packageName);
			form.put("did", deviceID);

			// Attach the alias if one is set
			try {
				String alias = AlletixCloudService.getInstance(NCenter.this)
						.getAlias();
				if (alias != null) {
					form.put("alias", alias);
				}
			} catch (Exception e) {

				Intent intent = new Intent(appkey + "." + Constants.ACTION_EVENT);
				intent.setPackage(getPackageName());
				intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_ERROR);
				intent.putExtra(AlletixBaseIntentService.ERROR, ErrorCodes.ALIAS_ERROR);
				intent.putExtra(AlletixBaseIntentService.ERROR_CAUSE,
						"هنگام ثبت اسم مستعار مشکلی پیش آمد");
				PendingIntent pi = PendingIntent.getBroadcast(NCenter.this, AlletixBaseIntentService.TYPE_ERROR,
						intent, PendingIntent.FLAG_ONE_SHOT);

				try {
					pi.send(NCenter.this, AlletixBaseIntentService.TYPE_ERROR, intent);
				} catch (Exception e1) {
				}

			}

			form.put("os", os);
			form.put("osversion", deviceOsVersion);
			form.put("manufacturer", manufacturer);
			form.put("model", model);

			form.put("data", "NULL");

			// With these arguments HttpRequest appends the form map to the URL as encoded query
			// parameters.
			request = HttpRequest.post(uri.toString(), form, true).acceptJson()
					.userAgent("android").connectTimeout(Constants.CONNECTION_TIMEOUT);

			// code() performs the request. A non-200 status skips parsing, and userToken stays
			// null.
			if (request.code() == 200) {
				JSONObject root = new JSONObject(request.body("UTF-8"));

				int moduleStatusCode = root.getInt("statusCode");
				// A missing key throws JSONException here, and the method returns null.
				installationId = root.getString("regid");
				userToken = root.getString("token");

				if (userToken == null || userToken.length() < 1)
					userToken = null;

				// Registration succeeded
				if (moduleStatusCode == 200 && userToken != null) {

					Log.v("ir.alletix", "Device Registered: " + installationId);

					this.installationId = installationId;
					NCenter.token = userToken;

					SharedPreferences sharedPrefs = getPrefs();
					sharedPrefs.edit()
							.putString(Constants.INSTALLATION_ID, installationId)
							.putString(Constants.TOKEN, userToken)
							.putString(packageName, appkey).commit();

				} else {
					Intent intent;
					PendingIntent pi;
					intent = new Intent(appkey + "." + Constants.ACTION_REGISTER);
					intent.setPackage(getPackageName());
					intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_ERROR);
					intent.putExtra(AlletixBaseIntentService.ERROR, ErrorCodes.REGISTER_NOT_SUCCESSFULL);
					intent.putExtra(
							AlletixBaseIntentService.ERROR_CAUSE,
							"پارامتر های ارسالی مشکل دارند. لطفا نام پکیج برنامه را با اپ سرور چک کنید. ممکن است با هم همخوانی نداشته باشند.");
					pi = PendingIntent.getBroadcast(NCenter.this, AlletixBaseIntentService.TYPE_ERROR, intent,
							PendingIntent.FLAG_ONE_SHOT);

					try {
						pi.send(NCenter.this, AlletixBaseIntentService.TYPE_ERROR, intent);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return userToken;

	}

	public final void unsubscribeChannel(String topic) {
		try {
			String sysTopic = String
					.format("/%s/%s/%s", this.installationId, appKey, topic);
			
			this.client.unsubscribe(sysTopic, 2).setListener(new ActivationListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void subscribeRawTopic(String topic) {
		try {
			String sysTopic = String
					.format("/%s/%s/%s", this.installationId, appKey,
							topic);

			this.client.subscribe(sysTopic, 0, 3).setListener(
						new RequestStatusListener(this, topic));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the server confirms the removal. A missing app key, token or install
	 * id returns false without sending a request.
	 */
	public final boolean unregisterDevice() {
		PendingIntent pi;
		Intent intent = null;
		try {
			String packageName = getPackageName();
			String appKey = getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA)
					.metaData.getString("ir.alletix.ncloud.v1.APP_ID");

			final String deviceID = AlletixCloudService.getInstance(this)
					.getInstallId();

			SharedPreferences sharedPrefs = getPrefs();

			String userToken = sharedPrefs.getString(Constants.TOKEN, null);

			URI uri = URI.create(Constants.SERVICE_URI + "/unregister");

			if (appKey != null && userToken != null && deviceID != null) {

				final Map<String, String> form = new HashMap<String, String>();
				form.put("app", appKey);
				form.put("device", deviceID);
				form.put("token", userToken);

				// As in registerDevice, the form map is appended to the URL as query parameters.
				final HttpRequest request = HttpRequest
						.post(uri.toString(), form, true).acceptJson()
						.userAgent("android").connectTimeout(Constants.CONNECTION_TIMEOUT);

				if (request.code() == 200) {
					JSONObject root = new JSONObject(request.body("UTF-8"));

					int moduleStatusCode = root.getInt("statusCode");

					// Unregistration succeeded
					if (moduleStatusCode == 200) {

						Log.v("ir.alletix", "Device Unregistered: ");

						this.installationId = null;
						this.token = null;

						// Passing null to putString removes the key, so loadRegistrationState
						// returns false afterwards and the next start registers again.
						sharedPrefs.edit()
								.putString(Constants.INSTALLATION_ID, null)
								.putString(Constants.TOKEN, null)
								.putString(packageName, null).commit();

						intent = new Intent(appKey + "." + Constants.ACTION_REGISTER);
						intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_UNREGISTER);

						pi = PendingIntent.getBroadcast(NCenter.this, AlletixBaseIntentService.TYPE_UNREGISTER,
								intent, PendingIntent.FLAG_ONE_SHOT);

						try {
							pi.send(NCenter.this, AlletixBaseIntentService.TYPE_UNREGISTER, intent);

						} catch (Exception e) {
							e.printStackTrace();
						}

						// disconnect runs on the calling thread. The later onDestroy queues
						// another disconnect, which finds the client already null.
						this.disconnect();
						this.stopSelf();

						return true;

					} else {

						// Rejected by the server: an error broadcast carries the numeric status
						// code as the cause.
						intent = new Intent(appKey + "." + Constants.ACTION_UNREGISTER);
						intent.setPackage(getPackageName());
						intent.putExtra(AlletixBaseIntentService.TYPE, AlletixBaseIntentService.TYPE_ERROR);
						intent.putExtra(AlletixBaseIntentService.ERROR,
								ErrorCodes.REGISTER_NOT_SUCCESSFULL);
						intent.putExtra(AlletixBaseIntentService.ERROR_CAUSE, moduleStatusCode);
						pi = PendingIntent.getBroadcast(NCenter.this, AlletixBaseIntentService.TYPE_ERROR,
								intent, PendingIntent.FLAG_ONE_SHOT);
						try {
							pi.send(NCenter.this, AlletixBaseIntentService.TYPE_ERROR, intent);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						return false;
					}
				}
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * The first attempt runs immediately. Only then does the thread sleep for the next retry
	 * delay, and if still disconnected it parks in Looper.loop.
	 */
	private void reconnectLoop() {
		/*
		 * Lets use this Looper to wait and reconnect after retry delay which
		 * makes by nextRetryDelay calling here first time of reconnect will be
		 * immediately
		 */
		// Prepare a Looper in current thread
		try {
			// Looper.prepare throws when this thread already has a Looper, and the method then
			// returns without reconnecting.
			Looper.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {

			Log.v("ir.alletix", "Attempting to reconnect...");

			if (this.client.isConnected()) {
				return;
			}
			this.reconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(this.nextRetryDelay());
		} catch (Exception e) {
		}

		try {
			if (!this.client.isConnected()) {
				// Looper.loop processes this thread's message queue and does not return until that
				// looper quits.
				Looper.loop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unsubscribes "/installationId/appKey/topic". Errors, including a null client, are only
	 * printed.
	 */
	public final void unsubscribeTopic(String topic) {
		try {
			String sysTopic = String.format("/%s/%s/%s", this.installationId,
					appKey, topic);
			this.client.unsubscribe(sysTopic, 3).setListener(new ActivationListener(NCenter.this));

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private int getRawResourceId(String name) {
		return getResources().getIdentifier(name, "raw",
				this.getApplicationContext().getPackageName());
	}

	/**
	 * Adds 10 s while the delay is below 300 s. From 0, successive calls give 10000, 20000 …
	 * 300000, and it then stays at 300000.
	 */
	private long nextRetryDelay() {
		if (retryDelay < 300 * 1000) {
			retryDelay += 10 * 1000;
		}
		return retryDelay;
	}

	/**
	 * When credentials are missing, ensureRegistered registers and calls connect again. The inner
	 * call finds the stored credentials and connects, and the outer call then skips connecting
	 * because the client reports connected.
	 */
	private void connect() {
		try {

			if (!loadRegistrationState()) {
				ensureRegistered();
			}

			if (this.client == null || !this.client.isConnected()) {

				// The connection waits out any accumulated retry delay first. With a delay of
				// 30000, the starter thread sleeps 30 s.
				if (retryDelay > 0) {
					Thread.sleep(retryDelay);
				}

				Log.v("ir.alletix", "Prepare ...");

				EventBroadcastListener listener = new EventBroadcastListener(
						NCenter.this);

				ConnectOptions opts = new ConnectOptions();

				opts.setCleanSession(true);
				opts.setKeepAliveInterval(Constants.MOBILE_HEARTBEAT_DATA_INTERVAL);
				opts.setUserName(this.installationId);
				opts.setVersion(1);
				// The token must be non-null here. A null token throws NullPointerException, which
				// the last catch absorbs, so no client is built.
				opts.setPassword(token.toCharArray());
				opts.setConnectionTimeout(Constants.CONNECTION_TIMEOUT);
				// The secure flag comes from preferences and defaults to plain TCP.
				boolean secure = getPrefs().getBoolean(Constants.DEVICE_SECURE_CONN, false);

				String transport = "tcp://" + Constants.HOST + ":" + Constants.TCP_PORT;

				if (secure) {

					transport = "ssl://" + Constants.HOST + ":" + Constants.TCP_SECURE_PORT;

					// The same PKCS12 store from the class path supplies both the client key and
					// the trust anchors, so the server's certificate must chain to an entry in it.
					InputStream keyInput = this.getClassLoader()
							.getResourceAsStream("alletix.ir.pfx");
					SSLContext context = SSLContext.getInstance("TLSv1.2");
					KeyStore keyStore = KeyStore.getInstance("PKCS12");
					keyStore.load(keyInput, "KEYSTORE_PASSWORD".toCharArray());

					KeyManagerFactory kmf = KeyManagerFactory
							.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());

					TrustManagerFactory tmf = TrustManagerFactory
							.getInstance(TrustManagerFactory.getDefaultAlgorithm());

					tmf.init(keyStore);

					TrustManager[] trustManagers = tmf.getTrustManagers();
					context.init(kmf.getKeyManagers(), trustManagers, null);

					opts.setSocketFactory(context.getSocketFactory());

				}

				// The previous client's listener is stopped before a new client and listener
				// replace it.
				releaseSessionResources();

				connectionListener = new ConnectionListener(NCenter.this);

				this.client = new NCenterClientImpl(transport,
						this.installationId, new MemoryPersistence(),
						connectionListener);

				CallbackBridge callbackBridge = new CallbackBridge(NCenter.this);

				this.client.setCallback(callbackBridge);

				// Blocks the starter thread until the connect attempt completes or fails.
				this.client.connect(opts, null, listener).waitForCompletion();

			}

		} catch (AlletixProtoSecurityException e) {
			// Security error: clear the stored credentials
			e.printStackTrace();
			// Cleared credentials make loadRegistrationState fail, so the next start registers
			// again.
			clearCredentials();
		} catch (AlletixProtoException e) {
			// Grows retryDelay, so the next connect waits longer before trying.
			nextRetryDelay();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions while stopping the listener are only printed, so disconnect and connect always go
	 * on.
	 */
	private void releaseSessionResources() {
		try {
			if (this.connectionListener != null) {
				this.connectionListener.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * "wait" and null results only log, so no connection is attempted until a later start.
	 */
	private void ensureRegistered() throws Exception {
		String cloudToken = this.registerDevice();

		if (cloudToken != null && !"wait".equalsIgnoreCase(cloudToken)) {

			String actionPackageName = getApplicationContext()
					.getPackageName();

			String appKey = getPackageManager().getApplicationInfo(
					actionPackageName, PackageManager.GET_META_DATA).metaData
					.getString("ir.alletix.ncloud.v1.APP_ID");

			broadcastRegistration(appKey, this.installationId);

			// Connected after the registration is broadcast, so the app hears onRegistered before onReady.
			this.connect();

		} else if ("wait".equalsIgnoreCase(cloudToken)) {
			Log.w("ir.alletix",
					"ALLETIX Requiered to defined permissions granted by user....");
		} else {
			Log.w("ir.alletix",
					"ALLETIX is not registered properly....");
		}
	}

	/**
	 * Uses the field directly; connect has already set it through loadRegistrationState and
	 * getPrefs.
	 */
	private void clearCredentials() {
		this.prefs.edit().putString(Constants.INSTALLATION_ID, null)
				.putString(Constants.TOKEN, null).commit();

	}

	/**
	 * Wake locks are reference counted by default, so each acquire here must be matched by the
	 * release in handleIncoming.
	 */
	private void acquireCpuLock() {
		try {
			if (cpuWakeLock == null) {

				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						wakeLockTag);
			}

			cpuWakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseCpuLock() {
		try {
			if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
				cpuWakeLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flags turn the screen on when acquired. The lock is held until releaseWakeLock.
	 */
	public final void acquireWakeLock() {
		try {
			if (screenWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				screenWakeLock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP, "alletix");
			}
			screenWakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void releaseWakeLock() {
		try {
			if (screenWakeLock != null && screenWakeLock.isHeld()) {
				screenWakeLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the listener before disconnecting, and nulls the client so that later connect calls
	 * build a new one.
	 */
	public final void disconnect() {

		try {
			releaseSessionResources();
			if (this.client != null) {
				this.client.disconnect();
				this.client = null;
			}
			Log.v("ir.alletix", "Disonnected... ");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void reconnect() {
		Log.v("ir.alletix", "Reconnect... ");
		this.connect();
		Log.v("ir.alletix", "Reconnected.");
	}

	/**
	 * Opens the private preference file on first call and caches it in prefs.
	 */
	public final SharedPreferences getPrefs() {
		if (this.prefs == null) {
			this.prefs = this.getSharedPreferences(Constants.SECURE_DB,
					Context.MODE_PRIVATE);
		}
		return this.prefs;
	}

	/**
	 * Each bind gets a new binder object wrapping this service.
	 */
	@Override
	public final IBinder onBind(Intent intent) {
		return new NCenterServiceImpl(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * shutdown lets queued tasks finish and rejects new ones, so the queued disconnect still runs.
	 */
	@Override
	public final void onDestroy() {
		// After any start still queued, so nothing connects once the service is gone.
		starter.execute(this::disconnect);
		starter.shutdown();
	}

	/**
	 * Each start command queues another start. With stored credentials and a connected client,
	 * connect does nothing. START_REDELIVER_INTENT asks the system to restart the service with the
	 * last intent if it is killed.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {
		starter.execute(this::start);
		return START_REDELIVER_INTENT;
	}

	/**
	 * Builds one ack packet per id, all sharing the sender segment topicParts[2] and the message
	 * item id of the given packet.
	 */
	protected void sendDataMessageAcks(String topic, List<String> ids,
			MessageBuffer packet, int type) {

		System.err.println("chat received send ack");
		String[] topicParts = topic.split("/");
		try {

			MessageAcks ack = new MessageAcks();
			List<MessageAckPacket> packetList = new ArrayList<MessageAckPacket>();
			for (String id : ids) {
				packetList.add(new MessageAckPacket(id, this.installationId,
						topicParts[2], packet.getMsgItemId(), type));
			}

			ack.setPackets(packetList);

			MqttMessage payload = new MqttMessage(getSerializer().write(ack));

			payload.setQos(0);

			String source = packet.getTopic();

			if (source == null) {
				source = topic;
			}

			this.client.publish(source, payload, null, null);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Runs on the starter thread. It relaxes StrictMode for that thread first, then registers when
	 * credentials are missing, or connects directly when they are stored.
	 */
	public void start() {

		this.relaxStrictMode();

		try {
			if (!this.loadRegistrationState()) {
				this.ensureRegistered();
			} else {
				this.connect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
