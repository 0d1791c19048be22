package com.lorridex.ngitungcintaDJ;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for the app under Robolectric: opens the screen from its launcher
 * intent, creates the services it starts or binds, hands them their intents, gives bound
 * connections their binders, and runs the main looper so that local broadcasts arrive.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    public ActivityController<Audio593999> controller;
    public Audio593999 activity;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost() {
        // Static state outlives a test in Robolectric's sandbox; each test starts the app afresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio593999_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Opens the screen as the launcher does, with the bound services ready to connect. */
    public static AppHost start() {
        AppHost host = new AppHost();
        host.bindable(AudioService.class, (String) null, "com.lorridex.ngitungcintaDJ.audio.action.START",
                "com.lorridex.ngitungcintaDJ.audio.action.PLAY");
        host.bindable(AudioCacheService.class, (String) null);
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.controller = Robolectric.buildActivity(Audio593999.class, launch).setup();
        host.activity = host.controller.get();
        host.settle();
        return host;
    }

    // A bind creates the service (BIND_AUTO_CREATE); the connection gets the service's own binder.
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** The running instance of a service, created as Android would on its first start or bind. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Delivers every started intent, and runs the loopers until the app has nothing left to do. */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 500 && quiet < 3; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Class<?> type : new ArrayList<>(services.keySet())) {
                busy |= finishIntentService(type);
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            services.get(type).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // An IntentService works on its own thread and stops itself when its queue is empty.
    private boolean finishIntentService(Class<?> type) {
        Service service = services.get(type).get();
        if (!(service instanceof IntentService)) {
            return false;
        }
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(looper).idle();
        if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == startId) {
            services.remove(type).destroy();
            return true;
        }
        return false;
    }

    /** The lines the screen shows: title, one line a row, now playing, times, play or pause. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        lines.add("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            lines.add("Row " + i + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        lines.add("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        lines.add("Time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
        boolean playShown = activity.findViewById(R.id.play).getVisibility() == View.VISIBLE;
        boolean pauseShown = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        lines.add("Shown: " + (playShown ? "play" : "") + (playShown && pauseShown ? ", " : "") + (pauseShown ? "pause" : ""));
        return lines;
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Stands in for example.com: a server on 127.0.0.1 that the JVM's HTTP proxy settings point
     * at, so the app's fixed remote URLs reach the handler. stopServing clears the settings.
     */
    public static HttpServer serveExampleCom(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    public static void stopServing(HttpServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
