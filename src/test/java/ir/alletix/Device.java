/*
 * A JUnit rule that acts as Android for the app under Robolectric, so tests can drive registration
 * and messaging from end to end. before() starts one PushServer for the whole JVM, clears
 * AlletixCloudService's static fields and AppService's event list, and binds NCenter. await() then
 * calls step() again and again until a condition holds. step() runs main-looper work, runs intents
 * that have no component through AppService, and starts NCenter. The running flag and
 * ActivityManager's list of running services always change together.
 */
package ir.alletix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import ir.alletix.service.AlletixCloudService;
import ir.alletix.service.NCenter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.PushServer;

/**
 * Plays Android's part for the test app: starts and binds NCenter, lists it as running, delivers
 * broadcasts and runs the app's intent service. The push server's stand-in runs in this process.
 */
public class Device extends ExternalResource {

    /**
     * Registered in the server's app map against the package "ir.alletix"; RegistrationTest
     * removes this key and puts it back.
     */
    public static final String APP_KEY = "testappkey01";
    /**
     * Static and created at most once, under a lock on Device.class, so every test in the JVM
     * shares one server and its broker; nothing here stops it.
     */
    public static PushServer server;

    public Application app;
    public ServiceController<NCenter> nCenter;
    /**
     * Set only through setRunning; step reads it so NCenter is started once until a stop is seen,
     * and RegistrationTest reads it directly.
     */
    boolean running;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        synchronized (Device.class) {
            if (server == null) {
                // Map.of is immutable, so it is copied into a ConcurrentHashMap that tests can
                // change with remove and put.
                server = new PushServer(new ConcurrentHashMap<>(Map.of(APP_KEY, "ir.alletix")));
                System.setProperty("ir.alletix.host", "127.0.0.1");
                // The value start(0) returns becomes the service URI property; both properties are
                // set only on the run that creates the server.
                System.setProperty("ir.alletix.service_uri", server.start(0));
            }
        }
        // A new process: AlletixCloudService keeps its instance, alias and install id statically.
        for (String name : new String[]{"instance", "alias", "installId"}) {
            Field field = AlletixCloudService.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null owner works only because these fields are static; a renamed field throws
            // NoSuchFieldException and fails before() for every test.
            field.set(null, null);
        }
        // The event list is static, so it is cleared here; await and checks such as events.get(0)
        // then see only this test's events.
        AppService.events.clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, "ir.alletix.permission.ALLETIX_MESSAGING");
        // create() runs onCreate only; onStartCommand comes later from step, or from a test that
        // calls it directly.
        nCenter = Robolectric.buildService(NCenter.class).create();
        // Every bindService to NCenter's component gets this binder, so the app talks to the same
        // instance that tests reach through nCenter.get().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NCenter.class),
                nCenter.get().onBind(null));
    }

    public AlletixCloudService cloud() {
        return AlletixCloudService.getInstance(app);
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences("SECURE_DB", Context.MODE_PRIVATE);
    }

    /**
     * Does Android's part until the app has heard the event.
     */
    public void await(String event) throws InterruptedException {
        await(() -> AppService.events.contains(event), event);
    }

    /**
     * Polls every 20 ms and calls fail once 20000 ms have passed, reporting every event heard so
     * far. Main-looper tasks and service starts happen only in step, so without it most conditions
     * would never become true.
     */
    public void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " among " + AppService.events);
            }
            step();
            Thread.sleep(20);
        }
    }

    /**
     * Delivers what is due on the main thread, and starts what was started.
     */
    public void step() {
        // Runs posted work first, so services started by that work are queued before the drain
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent, so a start is handled at most once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                // Each intent gets a fresh AppService, and its handler runs at once on the calling
                // thread.
                Robolectric.buildIntentService(AppService.class, intent).create().get().onHandleIntent(intent);
            } else if (!running) {
                // Robolectric lists binds too: only a service not running yet is started.
                setRunning(true);
                nCenter.get().onStartCommand(intent, 0, 1);
            }
            // Handling a start can post more work or start more services, which the loop then
            // picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only one stop is consumed per step; once it is seen, the next intent with a component
        // starts NCenter again.
        if (shadowOf(app).getNextStoppedService() != null) {
            setRunning(false);
        }
    }

    /**
     * The running list holds one entry whose process is the package name while running is true,
     * and nothing otherwise.
     */
    private void setRunning(boolean running) {
        this.running = running;
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.process = app.getPackageName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Override
    protected void after() {
        // Only NCenter is destroyed; the server stays up for the next test.
        nCenter.destroy();
    }
}
