/*
 * Robolectric tests of MainActivity's own WebSocket connection: connecting and disconnecting, the
 * hello and role handshake, the status text and its colour, retries after a failed connection, and
 * alerts in both roles. Each test saves settings JSON before the activity is created, because the
 * activity reads them during setup. It then clicks buttons and reads the lines the relay printed,
 * through TestSupport.next. The relay and the failing servers answer on other threads, so anything
 * they cause on the screen is awaited with waitFor, which idles the main looper. The @After method
 * stops a relay only when the test started one.
 */
package com.example.vibrationalarm;

import static com.example.vibrationalarm.TestSupport.next;
import static com.example.vibrationalarm.TestSupport.waitFor;
import static com.example.vibrationalarm.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Looper;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import relay.RelayServer;

/** Jobs 3 to 5: the screen's own connection to the relay. */
@RunWith(RobolectricTestRunner.class)
public class ScreenConnectionTest {
    /**
     * Set only by open, so it stays null in the retry tests, which use a bare ServerSocket
     * instead.
     */
    private RelayServer relay;
    private MainActivity activity;
    /**
     * Kept so a test can destroy the activity later; Robolectric.setupActivity would not return
     * the controller.
     */
    private ActivityController<MainActivity> screen;

    @After
    public void stopRelay() throws Exception {
        if (relay != null) {
            relay.stop();
        }
    }

    /**
     * The clientId is always "screen", so each relay line from the activity starts with "screen:
     * ". extra is spliced in after role and must begin with a comma, as in
     * ",\"accelThresh\":\"5\"".
     */
    private void open(String role, String extra) throws Exception {
        relay = TestSupport.startRelay();
        TestSupport.saveSettings("{\"serverUrl\":\"ws://127.0.0.1:" + relay.getPort()
                + "\",\"clientId\":\"screen\",\"role\":\"" + role + "\"" + extra + "}");
        // setupActivity runs the activity through resume, so the settings must already be
        // committed here.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void connectSendsHelloAndRoleThenDisconnectClosesIt() throws Exception {
        open("emitter", "");
        TextView status = activity.findViewById(R.id.connectionStatusText);
        activity.findViewById(R.id.buttonConnect).performClick();
        // Checked at once, before the looper is idled, so it is the state set during the click
        // itself.
        assertEquals("Connecting...", status.getText().toString());

        // The relay prefixes each line with the clientId it has stored so far, so "screen: " on
        // this line shows that the hello itself carried the name.
        assertEquals("screen: {\"type\":\"hello\",\"clientId\":\"screen\"}", next(relay.received, "hello"));
        assertEquals("screen: {\"type\":\"role\",\"role\":\"emitter\"}", next(relay.received, "role"));
        // next drops every line before the match, so this only waits for the emitter's first
        // phoneSteady.
        next(relay.received, "phoneSteady");
        waitFor(() -> status.getText().toString().equals("Connected"));
        assertEquals(Color.GREEN, status.getCurrentTextColor());
        assertEquals("Phone is steady", text(activity, R.id.statusText));

        activity.findViewById(R.id.disconnect).performClick();
        // 1000 is the normal WebSocket close code, which the relay prints from onClose.
        assertEquals("screen: closed 1000", next(relay.received, "closed"));
        waitFor(() -> status.getText().toString().equals("Disconnected"));
        assertEquals(Color.RED, status.getCurrentTextColor());
    }

    /**
     * Opens the screen on a server that accepts connections and drops them at once, so every
     * connection attempt fails, and clicks Connect. Returns the times of the attempts.
     */
    private List<Long> connectToFailingServer(ServerSocket server) {
        // Written by the accept thread and read by the test thread, hence a thread-safe list.
        List<Long> attempts = new CopyOnWriteArrayList<>();
        // Each accepted socket is closed by try-with-resources as soon as its time is recorded.
        // Once the ServerSocket is closed, accept throws, the exception is swallowed and the loop
        // ends.
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    attempts.add(System.currentTimeMillis());
                } catch (Exception ignored) {
                    // closed
                }
            }
        }).start();
        // Only serverUrl is saved, so every other setting takes the activity's default.
        TestSupport.saveSettings("{\"serverUrl\":\"ws://127.0.0.1:" + server.getLocalPort() + "\"}");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        activity.findViewById(R.id.buttonConnect).performClick();
        return attempts;
    }

    @Test
    public void failedConnectionIsRetriedFiveTimesThreeSecondsApart() throws Exception {
        // Port 0 asks the system for any free port.
        try (ServerSocket server = new ServerSocket(0)) {
            List<Long> attempts = connectToFailingServer(server);
            // Six attempts are the first connection plus five retries.
            waitFor(() -> attempts.size() == 6);
            for (int i = 1; i < 6; i++) {
                // 2900 leaves 100 ms of slack under the three-second gap between two attempts.
                assertTrue(attempts.get(i) - attempts.get(i - 1) >= 2900);
            }
            // Four seconds is more than one gap, so a seventh attempt would have shown up.
            Thread.sleep(4000);
            assertEquals(6, attempts.size());
        }
    }

    @Test
    public void manualDisconnectStopsTheRetries() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            List<Long> attempts = connectToFailingServer(server);
            // Waits for the first failure, so that a retry is already scheduled when Disconnect is
            // clicked.
            waitFor(() -> attempts.size() == 1);
            activity.findViewById(R.id.disconnect).performClick();

            // The retry scheduled before the click still runs; nothing is scheduled after it.
            Thread.sleep(7000);
            // At most the first attempt plus the one retry that was already pending.
            assertTrue(attempts.size() <= 2);
        }
    }

    @Test
    public void closingTheScreenDropsThePendingRetry() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            List<Long> attempts = connectToFailingServer(server);
            // Waiting for "Disconnected" as well means the failure has been handled and its retry
            // scheduled before the screen goes away.
            waitFor(() -> attempts.size() == 1
                    && text(activity, R.id.connectionStatusText).equals("Disconnected"));
            // Runs the activity's destroy callbacks; the retry three seconds later must then not
            // connect.
            screen.destroy();
            Thread.sleep(4000);
            assertEquals(1, attempts.size());
        }
    }

    @Test
    public void receiverPutsEachAlertOnTopAndStaysConnected() throws Exception {
        open("receiver", "");
        activity.findViewById(R.id.buttonConnect).performClick();
        // The relay forwards phoneMoved only to connections whose stored role is receiver, so the
        // screen's role must reach it before the peer sends anything.
        next(relay.received, "role");
        WebSocket emitter = TestSupport.peer(relay, "phone-a", "emitter", new LinkedBlockingQueue<>());
        emitter.send("{\"type\":\"phoneMoved\"}");
        // A second hello renames the peer on the relay, so the next phoneMoved is forwarded with
        // source phone-b.
        emitter.send("{\"type\":\"hello\",\"clientId\":\"phone-b\"}");
        emitter.send("{\"type\":\"phoneMoved\"}");

        waitFor(() -> text(activity, R.id.textAlert).split("\n").length == 2);
        String[] alerts = text(activity, R.id.textAlert).split("\n");
        // The newest alert is on the first line: two digits, a dash, two digits, then a time, the
        // sender and ALERT.
        assertTrue(alerts[0], alerts[0].matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: phone-b: ALERT"));
        assertTrue(alerts[1], alerts[1].endsWith(": phone-a: ALERT"));
        assertEquals("Connected", text(activity, R.id.connectionStatusText));
        emitter.close(1000, null);
        // Only the peer closes. The check that follows sees just the lines still queued, the ones
        // after phone-b's close, and none of them may be a close of the screen.
        next(relay.received, "phone-b: closed");
        assertTrue(relay.received.stream().noneMatch(line -> line.startsWith("screen: closed")));
    }

    @Test
    public void emitterMovementOverThresholdAlertsTextsAndTurnsSteady() throws Exception {
        // Granting SEND_SMS lets the alert's text message be sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // The sensor is added before the activity opens.
        Sensor accelerometer = TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
        // Thresholds are saved as strings, like the activity's own fields.
        open("emitter", ",\"accelThresh\":\"5\",\"phoneNumber\":\"+15550100999\"");
        BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        // This peer registers as a receiver, so the relay forwards the screen's alert to inbox.
        TestSupport.peer(relay, "watcher", "receiver", inbox);
        activity.findViewById(R.id.buttonConnect).performClick();
        next(relay.received, "phoneSteady");
        waitFor(() -> text(activity, R.id.statusText).equals("Phone is steady"));

        TestSupport.move(accelerometer, 0, 0, 9.81f); // lying still: the first sample is gravity
        assertEquals("Phone is steady", text(activity, R.id.statusText));
        TestSupport.move(accelerometer, 0, 0, 12); // 1.75 over the gravity estimate: under 5
        assertEquals("Phone is steady", text(activity, R.id.statusText));
        TestSupport.move(accelerometer, 0, 0, 20); // 7.80 over it
        // The status shows the excess over the gravity estimate with two decimals.
        assertEquals("Phone has moved! 7.80", text(activity, R.id.statusText));
        next(relay.received, "screen: {\"type\":\"phoneMoved\"}");
        // The relay rewrites the alert with the sender's clientId as source.
        assertEquals("{\"type\":\"phoneMoved\",\"source\":\"screen\"}", next(inbox, "phoneMoved"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals("+15550100999", sms.getDestinationAddress());
        assertEquals("The phone has been moved!", sms.getText());

        // Advancing the looper's clock by one second runs the delayed step that reports the phone
        // as steady again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next(relay.received, "phoneSteady");
        assertEquals("Phone is steady", text(activity, R.id.statusText));
    }
}
