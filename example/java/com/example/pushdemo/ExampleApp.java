/*
 * Runs one scripted session against a PushServer whose URI comes from server.start(0). run sets
 * two system properties for host and service URI, grants the permissions and creates NCenter so
 * that its binder answers bindService. It then drives the cloud service through init, addTag and
 * changeAlias. After each call, runUntil pumps the main looper and plays out the started services
 * until PushService has recorded the expected line, so each step is confirmed before the next
 * begins.
 */
package com.example.pushdemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import ir.alletix.entities.AlletixMessage;
import ir.alletix.entities.PresenceEventResult;
import ir.alletix.entities.UserEvent;
import ir.alletix.service.AlletixCloudService;
import ir.alletix.service.NCenter;
import ir.alletix.service.SubscribeCallback;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.PushServer;

/**
 * An app that uses the push library as the README tells: it starts it with an alias, adds a tag,
 * changes its alias and prints what it hears. Robolectric hosts it, and this class does Android's
 * part: it starts and binds the library's service, lists it as running, delivers broadcasts and
 * runs the app's intent service. It talks to the push server's stand-in, started here.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that runUntil delivers start commands to the same NCenter whose binder answers
     * bindService, and so that run can destroy it at the end.
     */
    private ServiceController<NCenter> nCenter;

    @Test
    public void run() throws Exception {
        // The single key-to-package entry pairs exampleappkey with this app's package name.
        PushServer server = new PushServer(Map.of("exampleappkey", app.getPackageName()));
        System.setProperty("ir.alletix.host", "127.0.0.1");
        System.setProperty("ir.alletix.service_uri", server.start(0));
        // The messaging permission's name is built from the app's package, so it is composed from
        // getPackageName().
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                app.getPackageName() + ".permission.ALLETIX_MESSAGING");
        // Created but not started: onStartCommand is only called later, from runUntil, when a
        // start intent for NCenter shows up.
        nCenter = Robolectric.buildService(NCenter.class).create();
        // Without this mapping, Robolectric would not connect a bindService to NCenter. Every bind
        // gets the binder returned by this one onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NCenter.class),
                nCenter.get().onBind(null));

        AlletixCloudService cloud = AlletixCloudService.getInstance(app);
        // This listener's values are printed but not recorded, so runUntil never waits on them.
        cloud.addListener(new SubscribeCallback() {
            public void message(AlletixMessage message) {
                System.out.println("listener: message " + message.data + " from " + message.sender);
            }

            public void presence(PresenceEventResult presence) {
                System.out.println("listener: event " + presence.getEvent() + " of " + presence.getUuid());
            }

            public void status(UserEvent status) {
                System.out.println("listener: status " + status.data + " of " + status.source);
            }
        });
        cloud.init("alice");
        // Each runUntil returns once PushService has heard the confirming line, so the next call
        // waits for the previous one to be acknowledged.
        runUntil("ready");
        cloud.addTag(3, "gold");
        runUntil("tagged 3");
        cloud.changeAlias("bob");
        runUntil("alias changed to bob");

        nCenter.destroy();
        server.stop();
    }

    /**
     * Android's part, until the app has heard the line.
     */
    private void runUntil(String line) throws InterruptedException {
        // heard is checked before each round. After 1000 rounds of at least 20 ms, it returns
        // without error even if the line never came.
        for (int i = 0; i < 1000 && !PushService.heard.contains(line); i++) {
            // Runs the work posted to the main thread first, such as async listener dispatch and
            // whatever queues the next service start.
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every service start recorded since the last round; getNextStartedService
            // removes each intent as it returns it.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Intents with no component, such as those AlletixBroadcastReceiver forwards with
                // only a package set, go to a freshly built PushService.
                if (intent.getComponent() == null) {
                    Robolectric.buildIntentService(PushService.class, intent).create().get().onHandleIntent(intent);
                } else if (!running()) { // Robolectric lists binds too: only a service not running is started
                    // Recording one running service in the app's process makes running() true from
                    // then on, so later NCenter start intents are skipped.
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.process = app.getPackageName();
                    shadowOf(activityManager()).setServices(Collections.singletonList(info));
                    // Always flags 0 and start id 1.
                    nCenter.get().onStartCommand(intent, 0, 1);
                }
            }
            // Gives the library's own threads, such as the MQTT client's, time to answer before
            // the next round.
            Thread.sleep(20);
        }
    }

    private ActivityManager activityManager() {
        return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * True once any running service is recorded; runUntil records exactly one, so asking for at
     * most 1 is enough.
     */
    private boolean running() {
        return !activityManager().getRunningServices(1).isEmpty();
    }
}
