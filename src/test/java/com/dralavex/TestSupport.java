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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: an HTTP server on 127.0.0.1 and a collector of local broadcasts. */
final class TestSupport {
    private TestSupport() {
    }

    /** Serves the handler at /file; the test stops the server. */
    static HttpServer serve(HttpHandler handler) throws IOException {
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
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** Waits, running the main looper, for the nth (from 1) broadcast of the action. */
        Intent await(String action, int nth) throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                int seen = 0;
                for (Intent intent : received) {
                    if (action.equals(intent.getAction()) && ++seen == nth) {
                        return intent;
                    }
                }
                Thread.sleep(25);
            }
            throw new AssertionError("no " + action + " among " + actions());
        }

        Intent await(String action) throws InterruptedException {
            return await(action, 1);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return actions;
        }
    }
}
