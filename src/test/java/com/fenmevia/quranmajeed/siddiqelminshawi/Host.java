package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of the Android host that Robolectric leaves out: it creates the services that the app starts
 * and binds, hands each started intent to its service, and runs the stub server the app's URLs name.
 */
final class Host {

    static final int PORT = 8099;

    private static Process server;

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Stands in for the device's decoder: every data source prepares, with a duration of 30 s. */
    static void decodeAll() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 10));
    }

    /** Makes the bind intents of the screens reach real AudioService and AudioCacheService instances. */
    Host() {
        bindOnStart(AudioService.class, "com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.START");
        // the episode screens also bind with the PLAY intent that starts playback
        bindOnStart(AudioService.class, "com.fenmevia.quranmajeed.siddiqelminshawi.audio.action.PLAY");
        bindOnStart(AudioCacheService.class, "com.fenmevia.quranmajeed.siddiqelminshawi.AudioCache.action.START");
    }

    private void bindOnStart(Class<? extends Service> cls, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, cls);
        Service service = service(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and the started services for about the given time. */
    void run(long millis) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            while ((started = app.getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(started, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the started services until done holds, for at most about 15 s. */
    void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            run(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts stubs/StubServer.java once for the whole run, on the port the app's arrays name. */
    static synchronized void startServer() throws Exception {
        if (server != null && server.isAlive())
            return;
        server = new ProcessBuilder("java", "stubs/StubServer.java", String.valueOf(PORT), "stubs/media")
                .directory(new File(System.getProperty("user.dir"))).inheritIO().start();
        Process started = server;
        // The next test JVM starts only after this one has ended, so the port is free by then.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            started.destroy();
            try {
                started.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        for (int i = 0; i < 600; i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }
}
