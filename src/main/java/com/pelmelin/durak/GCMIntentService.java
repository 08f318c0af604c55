/*
 * Handles Google Cloud Messaging callbacks for the Durak client. When the device registers, the
 * token is stored and sent to the game server. When a push arrives, it is dispatched on its "type"
 * extra. A "present_pin" push is answered to the server right away. The invite, friend-request and
 * user-message types each set the static StartActivity.notifyType and, for invites and messages,
 * StartActivity.pendingActionData. They then post a notification that opens StartActivity, which
 * acts on that static state. The extras field, set in onMessage, is the state that the invite path
 * reads afterwards.
 */
package com.pelmelin.durak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.pelmelin.CardGameApp;
import com.pelmelin.Constants;
import com.pelmelin.net.GameServerConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    Context context = GCMIntentService.this;
    /**
     * Singleton connector, used only for the present_confirm reply; onRegistered sends through
     * game.getConnection() instead.
     */
    private GameServerConnector client = GameServerConnector.getInstance();

	public GCMIntentService() {
        super("563294647461");
    }
	
	/**
	 * Assigned at the start of each onMessage call. showInviteNotification reads game_id, password
	 * and server from it, so it must run only after onMessage has set it for the current push.
	 */
	Bundle extras;

	/**
	 * PendingIntent flags: API 31+ requires FLAG_IMMUTABLE or FLAG_MUTABLE; nothing fills in this
	 * intent later, so it is immutable (the flag exists since API 23).
	 */
	private static final int PENDING_INTENT_FLAGS = PendingIntent.FLAG_CANCEL_CURRENT
			| (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);

	private static final String CHANNEL_ID = "durak_events";

	/**
	 * From API 26 a notification without a channel is not shown, and sound and lights are set on
	 * the channel. The channel is created once, with the app's name and the notification sound.
	 */
	private Notification.Builder newNotificationBuilder(Uri sound) {
		// Below API 26 there are no channels, so sound and lights come only from the builder and
		// Notification fields that the callers set.
		if (Build.VERSION.SDK_INT < 26) {
			return new Notification.Builder(this);
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is configured only when first created, so it keeps the sound Uri from that
		// first call. Every caller here passes the same invite_to_game_r resource.
		if (manager.getNotificationChannel(CHANNEL_ID) == null) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(sound, new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build());
			channel.enableLights(true);
			manager.createNotificationChannel(channel);
		}
		return new Notification.Builder(this, CHANNEL_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("PELMELIN", "GCM error: " + errorId);
    }
	
	@Override
	protected void onMessage(Context context, Intent data) {
		
		extras = data.getExtras();
		
		// "alert" is the body text shown by all three notification types; present_pin ignores it.
		String message = extras.getString("alert");
		extras.keySet();
		
		// A push without a "type" key, or with a type not matched below, does nothing.
		if (extras.containsKey("type")) {
			if(extras.getString("type").equals("present_pin")){
				
				String pin = extras.getString("pin");	
				
				// A present_pin push shows no notification. The pin is echoed back together with
				// Constants.getVerifyCode() as a "present_confirm" message.
				JSONObject paramsPresentConfirm = new JSONObject();
				try {
					paramsPresentConfirm.put("pin", pin);
					paramsPresentConfirm.put("verify_code", Constants.getVerifyCode());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				client.sendMessage("present_confirm", paramsPresentConfirm);
				Log.d("RSTGAME", "paramsPresentConfirm " + paramsPresentConfirm);

			}else if(extras.getString("type").equals("invite_to_game")){			
				showInviteNotification(message);			
			}else if(extras.getString("type").equals("friendship_request")){			
				showFriendRequestNotification(message);			
			}else if(extras.getString("type").equals("user_msg")){
				String fromId = extras.getString("from_id");
				String avatar = extras.getString("from_avatar");
				String name = extras.getString("from_name");
				// from_id arrives as a string and must be numeric; Long.parseLong throws
				// NumberFormatException otherwise.
				long userId = Long.parseLong(fromId);
				// The push carries no score or dtp, so the fixed values -1 and "" are passed
				// through into pendingActionData.
				long score = -1;
				String dtp = "";
				showNewMessageNotification(message, userId, name, avatar, score, dtp);			
			}
		}				
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		
		Log.i("PELMELIN", "Device registered: regId = " + registrationId);
		// Both the callback's registrationId and the id stored by GCMRegistrar are logged. Only
		// the stored one is used below.
		String token = GCMRegistrar.getRegistrationId(getApplicationContext());
		Log.i("PELMELIN", "Device registered: regId = " + token);
		
		CardGameApp game = StartActivity.game;
		// With no game or no connection yet, the token is neither saved nor sent from here.
		if(game != null && game.getConnection() != null){
			if (token != null && !token.equals("")) {
				
				JSONObject paramsToken = new JSONObject();			
				try {
					// The token is kept on the connection and saved under "fcmToken" (read back at
					// start) before it is sent to the server.
					game.getConnection().fcmToken = token;
					game.getAppController().getPreferences().putString("fcmToken", token).flush();
					
					// The server receives the token under "uid", with a fixed platform string.
					paramsToken.put("uid", token);
					paramsToken.put("platform", "durak.android.all");

					game.getConnection().sendMessage("token", paramsToken);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}	
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		
		Log.i("PELMELIN", "unregistered = " + registrationId);
	}

	private void showInviteNotification(String message){
		
		// StartActivity reads notifyType and pendingActionData once it opens: 3 means invite, 1
		// friend request, 2 message. A later push overwrites the earlier one.
		StartActivity.notifyType = 3; 
		
		try {
			StartActivity.pendingActionData = new JSONObject();
			// game_id must parse as a long. A password equal to the literal string "null" means
			// the game has none, so the key is left out of pendingActionData.
			StartActivity.pendingActionData.put("game_id", Long.parseLong(extras.getString("game_id")));
			if(!extras.getString("password").equals("null")){
				StartActivity.pendingActionData.put("password", extras.getString("password"));
			}
			StartActivity.pendingActionData.put("server", extras.getString("server"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		    	
    	Intent i =  new Intent(this, StartActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
	    
	    // All three notifications use the same intent and request code 0. What StartActivity does
	    // is decided by the static notifyType, not by intent extras. A newer notification
	    // replaces the older intent (FLAG_CANCEL_CURRENT).
	    PendingIntent pi = PendingIntent.getActivity(this, 0, i, PENDING_INTENT_FLAGS);

	    NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	      
	    Resources res = this.getResources();
	    // getDimension returns pixels as a float. The cast truncates, so for example 64.5 becomes
	    // 64.
	    int w = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
	    int h = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
	    
	    Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_notification2);
	    // Scaled to the exact large-icon size without filtering (false), so the image is not
	    // smoothed when resized.
	    icon = Bitmap.createScaledBitmap(icon, w, h, false);
	    
	    Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.invite_to_game_r);
	    
	    final Notification.Builder builder = newNotificationBuilder(sound);
	    builder.setContentIntent(pi)
	    	.setSmallIcon(R.drawable.icon_notification)
	    	.setTicker(getString(R.string.invite_to_game_ticker))
	    	.setWhen(System.currentTimeMillis())
	    	.setAutoCancel(true) 
	    	.setContentTitle(getString(R.string.invite_to_game_tittle))
	    	.setContentText(message)
	    	.setLargeIcon(icon)
	    	.setSound(sound);
	    
	    // getNotification builds the Notification. Lights are then added through defaults and
	    // flags, which take effect on the pre-26 path; from 26 the channel's enableLights governs.
	    Notification n = builder.getNotification();
	    n.defaults |= Notification.DEFAULT_LIGHTS;
	    n.flags |= Notification.FLAG_SHOW_LIGHTS;
	    
	    // All three notification types post under id 101, so a new one replaces whichever is still
	    // shown.
	    notificationManager.notify(101, n);
	}
	
	private void showFriendRequestNotification(String message){
		
		// A friend request passes only the type; no pendingActionData is written here.
		StartActivity.notifyType = 1; 
		    	
    	Intent i =  new Intent(this, StartActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
	    
	    PendingIntent pi = PendingIntent.getActivity(this, 0, i, PENDING_INTENT_FLAGS);

	    NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    Resources res = this.getResources();
	    int w = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
	    int h = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
	    	    
	    Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_notification2);
	    icon = Bitmap.createScaledBitmap(icon, w, h, false);
	    
	    Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.invite_to_game_r);
	    
	    final Notification.Builder builder = newNotificationBuilder(sound);
	    builder.setContentIntent(pi)
	    	.setSmallIcon(R.drawable.icon_notification)
	    	.setTicker(getString(R.string.friend_request_ticker))
	    	.setWhen(System.currentTimeMillis())
	    	.setAutoCancel(true) 
	    	.setContentTitle(getString(R.string.friend_request_tittle))
	    	.setContentText(message)
	    	.setLargeIcon(icon)
	    	.setSound(sound);
	    
	    Notification n = builder.getNotification();
	    n.defaults |= Notification.DEFAULT_LIGHTS;
	    n.flags |= Notification.FLAG_SHOW_LIGHTS;
	    
	    notificationManager.notify(101, n);
	}
	
	private void showNewMessageNotification(String message, long userId, String userName, String userAvatarLink, long userScore, String userLastDtp){
		
		StartActivity.notifyType = 2;
		// Read by StartActivity to find the sender for the message action. The keys id, name,
		// avatar, score and dtp make up that contract.
		StartActivity.pendingActionData = new JSONObject();
		try {
			StartActivity.pendingActionData.put("id", userId);
			StartActivity.pendingActionData.put("name", userName);
			StartActivity.pendingActionData.put("avatar", userAvatarLink);
			StartActivity.pendingActionData.put("score", userScore);
			StartActivity.pendingActionData.put("dtp", userLastDtp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Sender's avatar for the large icon; falls back to the default avatar below
		Bitmap userImage = null;
		// The download runs synchronously on the thread that called onMessage. Any IOException,
		// including a malformed URL, leaves userImage null.
		try 
        {   
            URL url = new URL(userAvatarLink);
            
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();   
            try {
            connection.setDoInput(true);
            connection.connect();
             
            InputStream input = connection.getInputStream();
            try {
                // decodeStream returns null when the response is not a decodable image, which also
                // leads to the default avatar.
                userImage = BitmapFactory.decodeStream(input);
            } finally {
                // The inner finally closes the stream before the outer one disconnects, even when
                // decoding or connecting throws.
                input.close();
            }
            } finally {
                connection.disconnect();
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
		    	
    	Intent i =  new Intent(this, StartActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
	    
	    PendingIntent pi = PendingIntent.getActivity(this, 0, i, PENDING_INTENT_FLAGS);

	    NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    Resources res = this.getResources();
	    int w = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
	    int h = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
	    	    
	    Bitmap icon;
	    // Falls back to the bundled default avatar, scaled to the same w by h as a downloaded
	    // image.
	    if(userImage == null){
	    	Bitmap iconD = BitmapFactory.decodeResource(this.getResources(), R.drawable.ava_default);
	    	icon = Bitmap.createScaledBitmap(iconD, w, h, false);
	    }else{
	    	icon = Bitmap.createScaledBitmap(userImage, w, h, false);
	    }
	    
	    Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.invite_to_game_r);
	    
	    final Notification.Builder builder = newNotificationBuilder(sound);
	    builder.setContentIntent(pi)
	    	.setSmallIcon(R.drawable.icon_notification)
	    	.setTicker(getString(R.string.new_msg_ticker))
	    	.setWhen(System.currentTimeMillis())
	    	.setAutoCancel(true) 
	    	.setContentTitle(getString(R.string.new_msg_tittle))
	    	.setContentText(message)
	    	.setLargeIcon(icon)
	    	.setSound(sound);
	    
	    Notification n = builder.getNotification();
	    n.defaults |= Notification.DEFAULT_LIGHTS;
	    n.flags |= Notification.FLAG_SHOW_LIGHTS;
	    
	    notificationManager.notify(101, n);
	}
}
