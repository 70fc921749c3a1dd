/*
 * Test helpers: a loopback HTTP server that serves a fixed body at /file, and a receiver that
 * records local broadcasts. Waiting polls up to 400 times, 25 ms apart, which is about ten
 * seconds. Before each check, a poll idles the main looper and starts any services queued by the
 * code under test. Services are built once per class name and reused for later start intents.
 */
package com.dralavex;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helpers: an HTTP server on 127.0.0.1, and a collector of local broadcasts that, while it
 * waits, runs the main looper and the services that the code starts, as the system would.
 */
final class TestSupport {
    private TestSupport() {
    }

    /** Serves the handler at /file; the test stops the server. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, and url reads the port that was actually
        // bound. Backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    static HttpHandler body(final String contentType, final byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length sent equals body.length, so the response has a fixed length and is
            // complete once the whole array is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    static final class Broadcasts extends BroadcastReceiver {
        /**
         * A copy-on-write list lets find and actions iterate over a snapshot even if a broadcast
         * is added meanwhile.
         */
        final List<Intent> received = new CopyOnWriteArrayList<>();
        /**
         * Keyed by class name, so a second start of the same service goes to the instance already
         * created.
         */
        final Map<String, ServiceController<?>> services = new HashMap<>();
        /**
         * Grows by one per delivered start, so each start gets a distinct id.
         */
        private int startId;

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // A filter matches only intents whose categories it all contains, so broadcasts
            // carrying CATEGORY_DEFAULT are still accepted.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** Waits, running the main looper and started services, until the condition holds. */
        void waitUntil(BooleanSupplier condition, String what) throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                runStartedServices();
                if (condition.getAsBoolean()) {
                    return;
                }
                Thread.sleep(25);
            }
            throw new AssertionError("no " + what + " among " + actions());
        }

        /** Waits for the nth (from 1) broadcast of the action. */
        Intent await(String action, int nth) throws InterruptedException {
            // The match is searched again after waiting. Intents are only ever appended, so the
            // nth match found is the same one.
            waitUntil(() -> find(action, nth) != null, action);
            return find(action, nth);
        }

        private Intent find(String action, int nth) {
            int seen = 0;
            for (Intent intent : received) {
                // Because of short-circuiting, seen grows only on matching actions. With nth 2,
                // the first match is skipped.
                if (action.equals(intent.getAction()) && ++seen == nth) {
                    return intent;
                }
            }
            return null;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void runStartedServices() {
            // Idling first delivers pending broadcasts and posted work, which may queue more
            // service starts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Takes queued start intents one at a time until none remain, including any that the
            // services started here add.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        // The raw Class cast lets a class loaded by name be passed to
                        // buildService.
                        services.put(name, Robolectric.buildService((Class) Class.forName(name)).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                services.get(name).withIntent(intent).startCommand(0, ++startId);
                // Idles after each start so that the service's broadcasts arrive before the
                // condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        Intent await(String action) throws InterruptedException {
            return await(action, 1);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) {
                // Keeps only the text after the last dot, so "a.b.DONE" becomes "DONE". An action
                // with no dot stays whole, since lastIndexOf returns -1.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return actions;
        }
    }
}
