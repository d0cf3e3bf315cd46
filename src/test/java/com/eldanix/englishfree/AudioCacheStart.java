package com.eldanix.englishfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: does the Android system's part for AudioCacheService under Robolectric, and no more.
 * It creates the service, sends it the AudioCache actions of the property "actions" in order,
 * delivers the service intents that the app starts, waits for them, and prints every AudioCache
 * broadcast with its extras:
 * mvn -q test -Dtest=AudioCacheStart -Dactions="DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=index.dat"
 * The tests drive the app through this same class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    static final String BROADCAST = "com.eldanix.englishfree.AudioCache.broadcast.";

    /**
     * Services created for started intents, keyed by class name, so each class gets one instance
     * as under the system.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * AsyncTasks handed to the thread pool and not yet finished.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * Start ids keep rising across all services, as the system gives each start a new id.
     */
    private int startId;
    /**
     * How many broadcasts print() has shown, so each is printed only once.
     */
    private int printed;
    AudioCacheService service;

    @Test
    public void run() throws Exception {
        create();
        // Steps are split on whitespace; each is NAME or NAME=value, and a step without '=' gets
        // an empty value.
        for (String step : System.getProperty("actions", "").trim().split("\\s+")) {
            if (step.length() > 0) {
                int equals = step.indexOf('=');
                send(equals < 0 ? step : step.substring(0, equals), equals < 0 ? "" : step.substring(equals + 1));
                finish();
                print();
            }
        }
    }

    /** Creates AudioCacheService as the system does; AsyncTasks run on threads that finish() waits for. */
    AudioCacheService create() {
        ExecutorService threads = Executors.newCachedThreadPool();
        // Counts each AsyncTask before it is queued, so finish() cannot see zero while one is
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            backgroundTasks.incrementAndGet();
            threads.execute(() -> {
                try {
                    command.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        return service;
    }

    /** Sends AudioCacheService one AudioCache action and delivers the services that it starts. */
    void send(String action, String value) {
        Intent intent = new Intent("com.eldanix.englishfree.AudioCache.action." + action);
        // Actions ending in _CACHE carry a file name, the others a URI.
        intent.putExtra(action.endsWith("_CACHE") ? "com.eldanix.englishfree.extra.FILENAME"
                : "com.eldanix.englishfree.extra.FROM_URI", value);
        // Calls onStartCommand directly, in place of the system's delivery.
        service.onStartCommand(intent, 0, ++startId);
        deliver();
    }

    /** Hands each service intent that the app started to its service, created when not running. */
    void deliver() {
        Intent intent;
        // Takes started intents until none are left, including any started while delivering.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            // A service that is already running gets the intent without a second create.
            if (controller == null) {
                controller = build(name, intent);
                running.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        }
    }

    private static <T extends Service> ServiceController<T> build(String name, Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> serviceClass = (Class<T>) Class.forName(name);
            // Builds with the intent and runs onCreate, as the system does before the first start.
            return Robolectric.buildService(serviceClass, intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until every started service has handled its intents and is destroyed, and every
     * background task is done, delivering the broadcasts on the main thread meanwhile.
     */
    void finish() throws InterruptedException {
        boolean busy = true;
        while (busy) {
            // Broadcasts and main-thread callbacks run first, since they may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            // Taken before running is cleared, so a further round follows whenever anything was
            // still going.
            busy = !running.isEmpty() || backgroundTasks.get() > 0;
            for (ServiceController<? extends Service> controller : running.values()) {
                // an IntentService stops itself once its queue is empty
                CountDownLatch queueDone = new CountDownLatch(1);
                // The IntentService's private looper, read by reflection. A post there runs only
                // after every intent already queued.
                Looper queue = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                new Handler(queue).post(queueDone::countDown);
                queueDone.await();
                // Destroys the service as the system does once its queue is empty, so onDestroy
                // work such as the final save runs.
                controller.destroy();
            }
            running.clear();
            // Background tasks finish here; their results reach the main thread on the next round.
            while (backgroundTasks.get() > 0) {
                Thread.sleep(10);
            }
        }
    }

    /** The broadcasts sent so far whose action starts with prefix. */
    static List<Intent> broadcasts(String prefix) {
        List<Intent> found = new ArrayList<>();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (sent) { // services add to it from their own threads
            for (Intent intent : sent) {
                if (intent.getAction().startsWith(prefix)) {
                    found.add(intent);
                }
            }
        }
        return found;
    }

    /** Prints the AudioCache broadcasts not printed yet, each with its extras. */
    void print() {
        List<Intent> sent = broadcasts(BROADCAST);
        for (; printed < sent.size(); printed++) {
            Intent intent = sent.get(printed);
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            // Keys are sorted and shown by their last dotted part, so
            // com.eldanix.englishfree.extra.FROM_URI prints as FROM_URI.
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }
}
