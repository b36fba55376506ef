/*
 * Bridges the JavaScript side to alarm scheduling and wake-lock release. The "wake" action reads a
 * wake time and a page name, then hands them with the callback to a fresh
 * AlarmManagerBroadcastReceiver, which schedules the alarm and reports the alarm id. The
 * "cancelAlarm" action passes an id to another fresh receiver. The "releaseStaticWakeLock" action
 * frees the shared lock that the receiver takes when an alarm fires.
 */
package com.melvora.alarm;

import android.content.Context;

import com.melvora.pluggappen.KeepAlive;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin for the "wake", "cancelAlarm" and "releaseStaticWakeLock" actions. Each call
 * builds a new receiver, so the field carries no state from one call to the next.
 */
public class Alarm extends CordovaPlugin {
	private AlarmManagerBroadcastReceiver alarmReceiver;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	boolean wasExecuted = true;
        if (action.equals("wake")) {
        	// Index 0 must be a number and index 1 a string; otherwise getLong or getString throws
        	// a JSONException, which leaves execute.
        	long wakeUpTimeInMilliseconds = args.getLong(0);
            String pageToLoad = args.getString(1);
            wake(wakeUpTimeInMilliseconds, pageToLoad, callbackContext);
        } else if (action.equals("cancelAlarm")) {
        	// Expected to be the id that "wake" returned, which is the wake time cast to int.
        	long alarmID = args.getLong(0);
            cancelAlarm(alarmID);
        } else {
            if (action.equals("releaseStaticWakeLock")) {
                KeepAlive.releaseStaticWakeLock();
                callbackContext.success();
            } else {
                // Returning false tells Cordova that the action is not handled.
                wasExecuted = false;
            }
        }
        return wasExecuted;
    }
    
    private void wake (long wakeUpTimeInMilliseconds, String pageToLoad, CallbackContext callbackContext) {
    	alarmReceiver = new AlarmManagerBroadcastReceiver();
    	// The application context is used to get the alarm service and to build the intents.
    	Context context = cordova.getActivity().getApplicationContext();
        alarmReceiver.setOnetimeTimer(wakeUpTimeInMilliseconds, pageToLoad, context, callbackContext);
    }
    
    private void cancelAlarm (long alarmID) {
    	alarmReceiver = new AlarmManagerBroadcastReceiver();
    	Context context = cordova.getActivity().getApplicationContext();
        alarmReceiver.cancelAlarm(alarmID, context);
    }
}
