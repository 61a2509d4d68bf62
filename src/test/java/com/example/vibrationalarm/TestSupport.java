/*
 * Static helpers shared by the tests: starting a relay, saving settings where MainActivity reads
 * them, waiting on other threads while keeping the main looper running, adding peer phones to the
 * relay, and feeding fake sensor events. waitFor and next both idle the main looper on every pass,
 * so work that sockets post back to the app runs while a test waits.
 */
package com.example.vibrationalarm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import relay.RelayServer;

/** Shared steps of the tests: the relay, settings, sensors and waiting on other threads. */
final class TestSupport {
    private TestSupport() {}

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Port 0 binds a free port. start runs the server on its own thread, so the method waits up to
     * 10 s for onStart to count down the latch.
     */
    static RelayServer startRelay() throws InterruptedException {
        RelayServer relay = new RelayServer(0);
        relay.start();
        assertTrue(relay.started.await(10, TimeUnit.SECONDS));
        return relay;
    }

    /** Saves settings where MainActivity's getPreferences reads them. */
    static void saveSettings(String json) {
        // commit writes synchronously, so the settings are in place before the activity reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("settings", json).commit();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 passes 20 ms apart, about 20 s. Each pass idles the main looper before
        // checking the condition.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 20 s");
    }

    /** The next line of the queue that contains text; the lines before it are dropped. */
    static String next(BlockingQueue<String> lines, String text) throws InterruptedException {
        // Up to 100 polls of 100 ms, about 10 s. Lines read are removed from the queue, matching
        // or not.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && line.contains(text)) {
                return line;
            }
        }
        throw new AssertionError("nothing with " + text);
    }

    /** Another phone on the relay; what the relay sends it goes to inbox. */
    static WebSocket peer(RelayServer relay, String clientId, String role, BlockingQueue<String> inbox) {
        // The socket connects asynchronously; OkHttp queues the sends below until it opens, and
        // they go out in order.
        WebSocket socket = new OkHttpClient().newWebSocket(
                new Request.Builder().url("ws://127.0.0.1:" + relay.getPort()).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        inbox.add(text);
                    }
                });
        // hello comes first, so the relay stores the clientId before the role.
        socket.send("{\"type\":\"hello\",\"clientId\":\"" + clientId + "\"}");
        socket.send("{\"type\":\"role\",\"role\":\"" + role + "\"}");
        return socket;
    }

    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    static void move(Sensor sensor, float x, float y, float z) {
        // One event goes to every registered listener of the sensor, with x, y and z as its
        // values.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }
}
