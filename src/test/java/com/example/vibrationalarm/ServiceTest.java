/*
 * Robolectric tests of MyForegroundService, started and stopped through MainActivity's Start and
 * Stop monitoring buttons. Robolectric only records the Intent that the activity passes to
 * startService, so start takes that Intent and builds the service with it by hand. The tests then
 * check the relay's printed lines, notification 1, the latest wake lock and the service's
 * movementMonitor. Timed behaviour, such as cooldowns, alert sounds and the notification reset, is
 * driven by advancing the main looper's clock. The @After method stops the relay if one was
 * started.
 */
package com.example.vibrationalarm;

import static com.example.vibrationalarm.TestSupport.next;
import static com.example.vibrationalarm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import relay.RelayServer;

/** Jobs 6 to 9: background monitoring, started and stopped from the screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Robolectric's application, which records the services that were started and stopped.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private RelayServer relay;
    private MainActivity activity;
    /**
     * Kept so a test can deliver more start commands and run onDestroy.
     */
    private ServiceController<MyForegroundService> service;

    @After
    public void stopRelay() throws Exception {
        if (relay != null) {
            relay.stop();
        }
    }

    /** Saves the settings, opens the screen and clicks Start monitoring. */
    private void start(String url, String settings) {
        // url goes in unchanged; settings holds the remaining members of the object without
        // braces, joined after a comma.
        TestSupport.saveSettings("{\"serverUrl\":\"" + url + "\"," + settings + "}");
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.startMonitoring).performClick();
        // The Intent the button passed to startService, checked to name the service class before
        // the service is built from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyForegroundService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and startId 1.
        service = Robolectric.buildService(MyForegroundService.class, started).create().startCommand(0, 1);
    }

    private void startOnRelay(String settings) throws Exception {
        relay = TestSupport.startRelay();
        start("ws://127.0.0.1:" + relay.getPort(), settings);
        // Waits until the service's role has reached the relay, so peers added afterwards see it
        // already registered.
        next(relay.received, "\"role\"");
    }

    private Notification notification() {
        // The service's notification uses id 1; the shadow returns null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
    }

    /** Null while no notification shows, as between onDisconnected's cancelAll and reconnect. */
    private static String title(Notification notification) {
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(Notification notification) {
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startMonitoringConnectsAndWatchesAsEmitter() throws Exception {
        TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
        relay = TestSupport.startRelay();
        start("ws://127.0.0.1:" + relay.getPort(), "\"clientId\":\"bg\",\"role\":\"emitter\"");

        assertEquals("bg: {\"type\":\"hello\",\"clientId\":\"bg\"}", next(relay.received, "hello"));
        assertEquals("bg: {\"type\":\"role\",\"role\":\"emitter\"}", next(relay.received, "role"));
        assertEquals("bg: {\"type\":\"phoneSteady\"}", next(relay.received, "phoneSteady"));
        // The socket opens on another thread, so the notification changes only after the looper is
        // idled.
        waitFor(() -> "Connected".equals(text(notification())));
        assertEquals("VibrationMonitor (ACCEL)", title(notification()));
        // The wake lock must be held while monitoring runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(service.get().movementMonitor.isRunning());
    }

    @Test
    public void backgroundEmitterSendsCoordinatesAndPhoneMovedOncePerTwoSeconds() throws Exception {
        // The fused location shadow answers getLastLocation with the newest last known location of
        // any LocationManager provider, so this GPS fix is the one returned.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.17);
        location.setLongitude(24.94);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Sensor gyroscope = TestSupport.addSensor(Sensor.TYPE_GYROSCOPE);
        // gyroThresh 3 replaces the default threshold.
        startOnRelay("\"clientId\":\"bg\",\"role\":\"emitter\",\"gyroThresh\":\"3\"");
        BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        TestSupport.peer(relay, "watcher", "receiver", inbox);
        next(relay.received, "watcher: {\"type\":\"role\"");

        TestSupport.move(gyroscope, 2, 0, 0); // under the saved threshold of 3
        TestSupport.move(gyroscope, 4, 0, 0);
        TestSupport.move(gyroscope, 4, 0, 0); // inside the 2 s cooldown
        // Only the second move, 4 over a threshold of 3, produces an alert.
        assertEquals("{\"type\":\"phoneMoved\",\"source\":\"bg\"}", next(inbox, "phoneMoved"));
        // Coordinates are sent along with the alert, taken from the location set above.
        assertEquals("bg: {\"type\":\"coordinates\",\"lat\":60.17,\"lon\":24.94}",
                next(relay.received, "coordinates"));
        // No second alert arrives within half a second, so the third move inside the cooldown was
        // dropped.
        assertNull(inbox.poll(500, TimeUnit.MILLISECONDS));

        // Advancing the clock two seconds ends the cooldown, so the next move alerts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.move(gyroscope, 4, 0, 0);
        next(inbox, "phoneMoved");
    }

    @Test
    public void backgroundReceiverAlertsPlaysOnceAndRestoresTheNotification() throws Exception {
        // Every media source reports 1000 ms of playback and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the player the service creates, which is otherwise out of reach.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        startOnRelay("\"clientId\":\"bg\",\"role\":\"receiver\"");
        waitFor(() -> "Connected".equals(text(notification())));

        WebSocket emitter = TestSupport.peer(relay, "phone-a", "emitter", new LinkedBlockingQueue<>());
        emitter.send("{\"type\":\"phoneMoved\"}");
        waitFor(() -> player[0] != null && shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("ALERT REPORTED!", title(notification()));
        assertTrue(text(notification()),
                text(notification()).matches("\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d: phone-a reports movement!"));
        ShadowMediaPlayer sound = shadowOf(player[0]);
        assertEquals(R.raw.vintagealarm, sound.getSourceResId());
        // Two seconds outlast the 1000 ms sound; END is the state after the player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());

        // Thirty seconds after the alert in total, the title and text return to the connected
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertEquals("VibrationMonitor", title(notification()));
        assertEquals("Connected", text(notification()));
    }

    @Test
    public void stopMonitoringClosesTheSocketAndReleasesEverything() throws Exception {
        TestSupport.addSensor(Sensor.TYPE_ACCELEROMETER);
        startOnRelay("\"clientId\":\"bg\",\"role\":\"emitter\"");
        // Kept from the first start, so the test can check at the end that it is released.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2); // delivered again: the first connection closes, one wake lock
        assertEquals("bg: closed 1000", next(relay.received, "closed"));
        // The second command reconnects and sends the role again.
        next(relay.received, "\"role\"");

        // Stop monitoring only asks for the service to stop; Robolectric records that request and
        // runs onDestroy only when the test destroys the service.
        activity.findViewById(R.id.stopMonitoring).performClick();
        assertEquals(MyForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals("bg: closed 1000", next(relay.received, "closed"));
        // The notification is gone once the service has been destroyed.
        waitFor(() -> notification() == null);
        assertFalse(service.get().movementMonitor.isRunning());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void failedBackgroundConnectionShowsReconnectingAndRetries() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The receiver role is chosen so that no sensor is needed.
            start("ws://127.0.0.1:" + server.getLocalPort(), "\"role\":\"receiver\"");
            // The first connection is accepted and closed at once, so it fails.
            server.accept().close();
            waitFor(() -> "Reconnecting...".equals(text(notification())));
            long failed = System.currentTimeMillis();
            // accept blocks until the retry connects, which must come at least 2.5 s after the
            // failure showed.
            try (Socket retry = server.accept()) {
                assertTrue(System.currentTimeMillis() - failed >= 2500);
                waitFor(() -> "Connecting...".equals(text(notification())));
            }
            // The retry fails too when its socket is closed at the end of the try block.
            waitFor(() -> "Reconnecting...".equals(text(notification())));

            service.destroy(); // the retry scheduled before Stop monitoring does not run
            // Five seconds without a connection shows that no retry is still pending.
            server.setSoTimeout(5000);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }
}
