package com.teldedor.laguwaliband;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: it hands the intents that the app starts to its services, one
 * instance a class, lets their workers run, and records local broadcasts. Also serves HTTP on
 * loopback.
 */
final class Host {

    /**
     * In arrival order; last() searches from the end.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Keeps creation order, which destroy() follows.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();
    /**
     * Shared by all services and increased before each use, so the first start gets 1.
     */
    private int startId;

    Host() {
        // The support library keeps one LocalBroadcastManager a process: start each test with none.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The service of that class, created on first use; an IntentService's worker waits for run().
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate, which starts an IntentService's worker looper.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            if (service instanceof IntentService) {
                // Paused so that work queued by onStartCommand waits until run() releases it.
                shadowOf(worker(service)).pause();
            }
        }
        return (T) service;
    }

    private static Looper worker(Service service) {
        // IntentService's own field holding the worker's looper.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Hands each intent that was started to its service's onStartCommand, then lets the workers
     * run and the main thread take their broadcasts, until nothing more is started.
     */
    void run() {
        Intent intent;
        // Repeats while workers or the main thread have started more services; each pass empties
        // the queue first.
        do {
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    // Routed by the intent's component class; flags are always 0.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Iterates a copy so the map may change while the workers run.
            for (Service service : new ArrayList<Service>(services.values())) {
                if (service instanceof IntentService) {
                    // Unpaused only long enough to run what is queued, then paused so later
                    // intents wait for the next pass.
                    shadowOf(worker(service)).unPause();
                    shadowOf(worker(service)).idle();
                    shadowOf(worker(service)).pause();
                }
            }
            // Delivers the local broadcasts the workers posted to the main thread, which may start
            // further services.
            shadowOf(Looper.getMainLooper()).idle();
        } while (intent != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    /**
     * Runs the main thread, and what it starts, until the condition holds: for work on threads of
     * the app's own.
     */
    void waitFor(BooleanSupplier condition) {
        // A deadline of 10 s, counted in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            run();
            try {
                // Gives the app's threads time to move on before the next check.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Records every local broadcast with one of these actions.
     */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // An intent without categories matches regardless; this also lets broadcasts carrying the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Keeps what follows the last dot, so "….broadcast.ERROR" becomes "ERROR".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last(String suffix) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(suffix)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no broadcast " + suffix + " in " + actions());
    }

    /**
     * Destroys every service, as Android does when the app goes; the next service() makes anew.
     */
    void destroy() {
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                // Unpaused before onDestroy ends the worker, so it is not left held.
                shadowOf(worker(service)).unPause();
            }
            service.onDestroy();
        }
        // The next service() call builds a fresh instance.
        services.clear();
    }

    /**
     * Serves each path's answer on loopback: status, headers as name/value pairs, then body. Each
     * path asked for is added to requests.
     */
    static HttpServer serve(Map<String, Object[]> answers, List<String> requests) throws IOException {
        // Port 0 takes any free port; a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            Object[] answer = answers.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 and an empty body.
            int status = answer == null ? 404 : (Integer) answer[0];
            byte[] body = answer == null ? new byte[0] : (byte[]) answer[answer.length - 1];
            // Pairs lie between the status and the body: for /plain, with four elements, only
            // indices 1 and 2 are read.
            for (int i = 1; answer != null && i + 1 < answer.length; i += 2) {
                exchange.getResponseHeaders().add((String) answer[i], (String) answer[i + 1]);
            }
            // For this server, -1 means no body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
