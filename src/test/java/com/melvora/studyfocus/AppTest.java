/*
 * Robolectric tests start the Pluggappen activity, call its Cordova Alarm plugin directly, and
 * check the results through shadows: loaded URLs, the splash dialog, scheduled alarms, started
 * activities and wake locks. start records every controller so tearDown can destroy them all. exec
 * creates one host activity on first use and stores the plugin's reply in result, so a test reads
 * result only after exec returns.
 */
package com.melvora.studyfocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.ViewGroup;

import com.melvora.alarm.AlarmManagerBroadcastReceiver;
import com.melvora.pluggappen.KeepAlive;
import com.melvora.pluggappen.Pluggappen;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The app's jobs, run through Pluggappen, the Cordova web view and the Alarm plugin. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String WWW = "file:///android_asset/www/";
    /**
     * Every controller built by start, kept so tearDown can destroy each one even when a test
     * starts several activities.
     */
    private final List<ActivityController<Pluggappen>> started = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager; tests read and fire the alarms the plugin
     * schedules through it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Null until the first exec in a test and then reused, so all plugin calls in one test share
     * one web view and one Alarm plugin.
     */
    private CordovaWebView pluginHost;
    /**
     * Message of the last PluginResult the plugin sent; it stays as before when an action sends
     * none.
     */
    private String result;

    // Cordova and KeepAlive keep static state: the splash shows again and the lock is new after this.
    @After
    public void tearDown() {
        for (ActivityController<Pluggappen> controller : started) {
            controller.destroy();
        }
        KeepAlive.releaseStaticWakeLock();
    }

    /**
     * Pluggappen reads this extra as a page path under the www root, to which it adds ".html".
     */
    private Intent page(String pageToLoad) {
        return new Intent(app, Pluggappen.class).putExtra("pageToLoad", pageToLoad);
    }

    private ActivityController<Pluggappen> start(Intent intent) {
        ActivityController<Pluggappen> controller = Robolectric.buildActivity(Pluggappen.class, intent).setup();
        started.add(controller);
        return controller;
    }

    private static CordovaWebView webView(ActivityController<Pluggappen> controller) {
        // Takes the view with id 100 and casts it, so the activity must give its CordovaWebView
        // that id or every test fails here.
        return (CordovaWebView) controller.get().findViewById(100);
    }

    private boolean exec(String action, String args) throws Exception {
        if (pluginHost == null) {
            pluginHost = webView(start(new Intent(app, Pluggappen.class)));
        }
        // Fetched by the service name "Alarm" from the host's plugin manager.
        CordovaPlugin alarm = pluginHost.pluginManager.getPlugin("Alarm");
        return alarm.execute(action, new JSONArray(args), new CallbackContext("1", pluginHost) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult.getMessage();
            }
        });
    }

    @Test
    public void launchOpensIndexUnderTheSplashAndConsumesLongPress() {
        CordovaWebView webView = webView(start(new Intent(app, Pluggappen.class)));
        // With no extra the start page is index.html.
        assertEquals(WWW + "index.html", shadowOf(webView).getLastLoadedUrl());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(R.drawable.splashxml, shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());
        // A return of true means the long press is consumed.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
    }

    @Test
    public void pageExtraCountsOnceAndStaysInsideTheWebRoot() {
        ActivityController<Pluggappen> controller = start(page("notes/day 1"));
        // The space is percent-encoded and ".html" is appended.
        assertEquals(WWW + "notes/day%201.html", shadowOf(webView(controller)).getLastLoadedUrl());
        // After recreation the page is index.html again, so the extra is used only on the first
        // launch.
        controller.recreate();
        assertEquals(WWW + "index.html", shadowOf(webView(controller)).getLastLoadedUrl());
        // A path that climbs out of www with ".." falls back to index.html.
        assertEquals(WWW + "index.html", shadowOf(webView(start(page("../x")))).getLastLoadedUrl());
    }

    @Test
    public void wakeSetsOneAlarmForThePageAndReturnsItsId() throws Exception {
        assertTrue(exec("wake", "[1700000000000, \"notes/day 1\"]"));
        // The id is the trigger time cast to int, keeping its low 32 bits: 1700000000000 becomes
        // -807049216.
        assertEquals(String.valueOf((int) 1700000000000L), result);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(1700000000000L, alarm.getTriggerAtMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("notes/day 1", intent.getStringExtra("pageToLoad"));
        // getNextScheduledAlarm removed the alarm, so a null here means wake scheduled exactly
        // one.
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cancelAlarmCancelsOnlyThatAlarm() throws Exception {
        exec("wake", "[1700000000000, \"a\"]");
        exec("wake", "[1800000000000, \"b\"]");
        // The alarm is named by the same truncated int id that wake returned.
        exec("cancelAlarm", "[" + (int) 1700000000000L + "]");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1800000000000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void releaseStaticWakeLockReleasesAndSucceedsUnlikeUnknownActions() throws Exception {
        KeepAlive.acquireStaticWakeLock(app);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // An unknown action returns false and leaves the held lock alone.
        assertFalse(exec("unknown", "[]"));
        assertTrue(lock.isHeld());
        assertTrue(exec("releaseStaticWakeLock", "[]"));
        assertFalse(lock.isHeld());
    }

    @Test
    public void alarmTakesTheWakeLockAndOpensItsPage() throws Exception {
        exec("wake", "[1700000000000, \"notes/day 1\"]");
        // fireAlarm only queues the broadcast; idling the main looper runs the receiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(app.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Pluggappen.class.getName(), intent.getComponent().getClassName());
        // The flags must match exactly, since the receiver starts the activity from outside any
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION, intent.getFlags());
        // Starting the received intent shows that the page extra reaches the web view.
        assertEquals(WWW + "notes/day%201.html", shadowOf(webView(start(intent))).getLastLoadedUrl());
    }

    @Test
    public void keepAliveHoldsOneCountedPartialLockAndReleasesOnlyAnExistingOne() {
        // With no lock yet, release reports false.
        assertFalse(KeepAlive.releaseStaticWakeLock());
        KeepAlive.acquireStaticWakeLock(app);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(shadowOf(lock).isReferenceCounted());
        // The lock type is read by reflection from its mFlags field.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertTrue(KeepAlive.releaseStaticWakeLock());
        assertFalse(lock.isHeld());
        assertFalse(KeepAlive.releaseStaticWakeLock());
        // After a release, the next acquire makes a new lock, and two acquires in a row still need
        // only one release before the latest lock is no longer held.
        KeepAlive.acquireStaticWakeLock(app);
        KeepAlive.acquireStaticWakeLock(app);
        assertNotSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(KeepAlive.releaseStaticWakeLock());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
