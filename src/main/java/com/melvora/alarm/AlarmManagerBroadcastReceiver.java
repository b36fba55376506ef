/*
 * Schedules one-shot wake-up alarms and reacts when they fire. setOnetimeTimer puts the page name
 * into a broadcast intent aimed at this class. It registers that intent with AlarmManager under a
 * request code equal to the wake time cast to int, and returns that code as the alarm id.
 * cancelAlarm rebuilds a matching PendingIntent from that id and cancels it. When an alarm fires,
 * onReceive takes KeepAlive's static wake lock and starts the Pluggappen activity with the page
 * name.
 */
package com.melvora.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvora.pluggappen.KeepAlive;
import com.melvora.pluggappen.Pluggappen;

import org.apache.cordova.CallbackContext;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.e("AlarmManagerBroadcastReceiver", "v3");
    	// WakeLock
    	KeepAlive.acquireStaticWakeLock(context);
    	// This is null if the intent has no such extra, in which case Pluggappen falls back to
    	// "index".
    	String pageToLoad = intent.getStringExtra("pageToLoad");
    	Intent sendingIntent = new Intent(context, Pluggappen.class);
    	sendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	// A receiver context is not an activity, so startActivity requires NEW_TASK here.
    	sendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    sendingIntent.putExtra("pageToLoad", pageToLoad);
	    context.startActivity(sendingIntent); 
	  	Log.d("AlarmManagerBroadcastReceiver", "onReceive(): pageToLoad = " + pageToLoad);
	  	Log.d("AlarmManagerBroadcastReceiver", "onReceive():afterStartActivity");
    }
    
    public void setOnetimeTimer(long wakeUpTimeInMillis, String file, Context context, CallbackContext callbackContext) {
    	  AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	  Intent intent=new Intent(context, AlarmManagerBroadcastReceiver.class);
    	  intent.putExtra("pageToLoad", file);

    	  // The request code keeps only the low 32 bits of the time. For example, 1700000000000 ms
    	  // becomes -807049216. Extras are not part of intent matching, so two times that share
    	  // those bits map to the same PendingIntent.
    	  PendingIntent pending=PendingIntent.getBroadcast(context, (int)wakeUpTimeInMillis, intent, 0);
    	  // Setting an alarm and let it execute the sending of the intent
    	  am.set(AlarmManager.RTC_WAKEUP,wakeUpTimeInMillis,pending);
    	  // Returning alarmID from the alarm setting.
    	  callbackContext.success((int)wakeUpTimeInMillis);
    	}
    
    public void cancelAlarm(long alarmID, Context context) {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent=new Intent(context, AlarmManagerBroadcastReceiver.class);
        // Matching uses the target class and the request code. The page extra is therefore not
        // needed to find the alarm that setOnetimeTimer registered.
        PendingIntent pending=PendingIntent.getBroadcast(context, (int)alarmID, intent, PendingIntent.FLAG_CANCEL_CURRENT); 
    	am.cancel(pending);
    }
}
