/*
 * Runs as a foreground service that keeps a websocket to a server open and, for the emitter role,
 * turns phone movement into messages to it. onStartCommand reads the settings JSON, sets up
 * MovementMonitor, starts a ping scheduler and connects, after which MyWebSocketListener2 calls
 * back into onConnected, onAlert, onDisconnected and reconnect. Movement passes through
 * phoneMovedWarning, which sends phoneMoved plus coordinates and then holds a two-second cooldown.
 * One ongoing notification shows the connection state, an incoming alert replaces it for 30
 * seconds and plays an alarm sound.
 */
package com.example.vibrationalarm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.icu.text.SimpleDateFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class MyForegroundService extends Service {
    private static final String CHANNEL_ID = "Monitoring notifications";
    private static final int NOTIFICATION_ID = 1;
    private WebSocket webSocket;
    private MediaPlayer mediaPlayer;
    /**
     * Completed playbacks of the current player, counted against MAX_PLAY_COUNT by the completion
     * listener in playSound.
     */
    private int playCount = 0;
    private static final int MAX_PLAY_COUNT = 1;

    /**
     * Last title and text passed to updateNotification, other than an alert's, kept so onAlert can
     * restore them.
     */
    private String lastTitle = "";
    private String lastText = "";

    MovementMonitor movementMonitor;
    /**
     * The listener of the latest connect, compared in MyWebSocketListener2.onClosing so that
     * closes of replaced sockets are ignored.
     */
    MyWebSocketListener2 listener;
    NotificationManager notificationManager;
    private Handler handler;
    Intent intent;

    private ScheduledExecutorService scheduler;
    private OkHttpClient client;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public MyForegroundService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the first notification because createNotification queries its sensors,
        // and since none are looked up yet the Starting title carries no sensor tag.
        movementMonitor = new MovementMonitor(getApplicationContext());


        createNotificationChannel();
        Notification notification = createNotification("VibrationMonitor","Starting...", false, true);
        startForeground(NOTIFICATION_ID, notification);


        // A Handler made without a looper uses the thread running onCreate, here the main thread,
        // and times the warning cooldown.
        handler = new Handler();

        movementMonitor.setOnMovementListener(new MovementMonitor.onMovementListener() {
            /**
             * Is called when phone moves.
             */
            @Override
            public void onPhoneMoved(float magnitude) {
                // hasWarned suppresses further reports while the cooldown started by
                // phoneMovedWarning runs, so a burst of gyroscope samples sends one warning.
                if (!hasWarned)
                    phoneMovedWarning();
            }
        });
    }

    /**
     * Filled in onStartCommand, and connect, onConnected and the listener read it, so none of them
     * may run before a start command.
     */
    JSONObject settings;


    /**
     * Starts the websocket.
     */
    void connect() {
        // update log and call onConnecting

        onConnecting();
        // Closes any previous socket first. Each connect makes a new client, because disconnect
        // shuts down the previous client's dispatcher.
        disconnect();
        client = new OkHttpClient();

        // Uses the default URL when settings has no serverUrl.
        Request request = new Request.Builder().url(settings.optString("serverUrl", "wss://vibration-alarm.example")).build();

        listener = new MyWebSocketListener2(this, settings);
        webSocket = client.newWebSocket(request, listener);

        reconnectAttempts = 0;
    }

    /**
     * Disconnects the websocket.
     */
    void disconnect() {
        // Close code 1000 is a normal closure, and the field keeps pointing at the closed socket
        // until connect replaces it.
        if (webSocket != null) {
            webSocket.close(1000, "Manual disconnect");
        }
        if (client != null) {
            // Tasks already running may finish, but the executor accepts no new work.
            client.dispatcher().executorService().shutdown();
        }
    }

    private final int maxReconnectAttempts = 5;
    private final long reconnectDelay = 3;
    private int reconnectAttempts = 0;
    /**
     * Disconnect, then try to reconnect after a delay.
     * This is called when the connection stops working.
     */
    void reconnect() {
        // Relies on scheduler, which onStartCommand creates before the first connect. Once
        // onDestroy has shut it down, nothing is retried.
        if (scheduler.isShutdown()) {
            return;
        }
        // The three-second delay runs on the single scheduler thread, and connect sets
        // reconnectAttempts back to zero once it has requested a new socket.
        updateNotification("VibrationMonitor","Reconnecting...", true, true);
        disconnect();
        reconnectAttempts++;
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                System.out.println("Attempting to reconnect...");

                connect();
            }
        }, reconnectDelay, TimeUnit.SECONDS);
    }

    /**
     * Before the first connect there is no socket and the message is dropped.
     */
    private void sendMessage(String message) {
        if (webSocket != null) {
            webSocket.send(message);
        }
    }

    /**
     * An emitter sends this once per opened connection, through onConnected.
     */
    void reportPhoneSteady() {
        Log.d("FGS", "Phone steady");
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "phoneSteady");
            sendMessage(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void sendCoordinates() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Fine or coarse permission is enough, and with neither no location request is made and
        // nothing is sent.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The success callback runs later, so the coordinates can arrive after the phoneMoved
        // message, and a null last known location sends nothing.
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                Log.d("Coords", latitude + ", " + longitude);

                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "coordinates");
                    jsonObject.put("lat", latitude);
                    jsonObject.put("lon", longitude);
                    sendMessage(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean hasWarned = false;


    /**
     * when the phone moves...
     */
    void phoneMovedWarning() {
        hasWarned = true; // to make sure we have a cooldown before next warning
        Log.d("FGS", "Phone has moved!");


// send message to server to warn
        sendCoordinates();
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "phoneMoved");
            sendMessage(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // reset cooldown after two seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hasWarned = false;
            }
        }, 2000);

    }

    /**
     * connect calls this before it closes the old socket.
     */
    void onConnecting() {
        updateNotification("VibrationMonitor", "Connecting...", true, true);
        Log.d("FGS", "Connecting...");

    }

    /**
     * Is called when connection is started.
     */
    void onConnected() {
        Log.d("FGS", "Connected");
        updateNotification("VibrationMonitor", "Connected", true, true);

        try {
            // A missing role throws here, and the RuntimeException ends up in the listener's
            // onOpen catch, which prints it.
            if (settings.getString("role").equals("emitter")) {
                reportPhoneSteady();
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Is called when disconnection is detected.
     */
    void onDisconnected() {

        // Clears the notifications this app posted, then closes the socket and client, and any
        // retry is left to the caller, as onFailure does.
        notificationManager.cancelAll();

        Log.d("FGS", "Disconnected");

        disconnect();
    }


    void onAlert(JSONObject jsonObject) {


        // Show notification for 30 seconds.
        try {
            // Captured before updateNotification overwrites lastTitle and lastText, so the delayed
            // task can bring back the status that was shown before the alert.
            String currentTitle= lastTitle;
            String currentText= lastText;
            String alertSource = jsonObject.getString("source");

            // Day.month hour:minute:second in the default locale, put in front of the alert text.
            String currentDateTime = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()).format(new Date());

            updateNotification("ALERT REPORTED!", currentDateTime + ": " + alertSource + " reports movement!", true, true);
            // The alert is not kept as the last content, so a second alert also restores the status.
            lastTitle = currentTitle; lastText = currentText;
            Log.d("FGS", alertSource);

            // After 30000 ms the earlier status returns, posted to the main looper because onAlert
            // is called from the websocket's thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNotification(currentTitle, currentText, null, true);
                }
            }, 30000);
        } catch (JSONException e) {
            // A message without source leaves the notification as it was, but the sound below
            // still plays.
            Log.e("FGS", "Couldn't parse alertSource: " + e.getMessage());
        }


        playSound();

    }




    /**
     * starts the foreground service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces the settings, and a malformed settings string makes the
        // service throw.
        this.intent = intent;
        try {
            settings = new JSONObject(intent.getStringExtra("settings"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Log.d("FGS", settings.toString());

        try {
            // Thresholds arrive as strings and are parsed to float, a missing key throws through
            // the RuntimeException and a non-numeric value throws NumberFormatException.
            movementMonitor.setGyroSensitivity(Float.parseFloat(settings.getString("gyroThresh")));
            movementMonitor.setAccelerometerSensitivity(Float.parseFloat(settings.getString("accelThresh")));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        try {
            if (settings.getString("role").equals("emitter")) {

                // get wakeLock so background service wont sleep
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

                // The wake lock is created once and reused, and acquiring only when it is not held
                // keeps repeated starts from stacking, so the single release in onDestroy frees
                // it.
                if (powerManager != null && wakeLock == null)
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::AccelerometerWakeLock");

                if (wakeLock != null && !wakeLock.isHeld()) {
                    Log.d("FGS", "Aquiring wake lock");
                    wakeLock.acquire(); // Keep the service running
                }

                movementMonitor.startMovementMonitor();

            } else {
                // Any other role stops the sensors, while a wake lock acquired earlier stays held
                // until onDestroy.
                movementMonitor.stopMovementMonitor();
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        // Schedule a task to run every 30 seconds. The scheduler of an earlier start is shut down
        // first, with its pings and any pending reconnect.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        scheduler = Executors.newScheduledThreadPool(1);
        // First ping after 30 s, then 30 s after each ping ends, skipped while no socket has been
        // created.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (webSocket != null) {
                    Log.d("KeepAlive", "Sending ping packet");
                    try {

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", "ping");
                        sendMessage(jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 30, 30, TimeUnit.SECONDS);
        // Connects once the sensors and the scheduler that reconnect() uses are set up, so the
        // Connected notification carries the sensor tag.
        connect();


        // If the system kills the service it is not recreated until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        disconnect();
        movementMonitor.stopMovementMonitor();
        if (scheduler != null) {
            scheduler.shutdownNow(); // stops the pings and any pending reconnect
        }

        // notificationManager was set in onCreate by createNotificationChannel.
        notificationManager.cancelAll();

        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d("FGS", "Releasing wake lock");
            wakeLock.release(); // Release the wake lock when the service is destroyed
        }
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "My Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    private void updateNotification(String title, String text, Boolean stopActionButton, Boolean isOngoing) {
        // Stores the title before createNotification adds the sensor tag, so a restored title gets
        // the tag once, not twice.
        lastTitle = title; lastText = text;
        Notification notification = createNotification(title, text, stopActionButton, isOngoing);

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private Notification createNotification(String title, String text, Boolean stopActionButton, Boolean isOngoing) {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE
        );

        // The gyroscope takes precedence, so a device with both sensors is tagged GYRO.
        if (movementMonitor.getGyroscope() != null)
            title += " (GYRO)";

        else if (movementMonitor.getAccelerometer() != null)
            title += " (ACCEL)";

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.shrew)
                .setContentIntent(pendingIntent)
                .setOngoing(isOngoing)
                .setSilent(true)
                .build();
    }


    private void playSound() {
        // The player is created on first use and kept until stopSound releases it.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.vintagealarm);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // With MAX_PLAY_COUNT 1 the first completion makes playCount 1, 1 < 1 is
                    // false, so stopSound runs and the next alert builds a new player.
                    playCount++;
                    if (playCount < MAX_PLAY_COUNT) {
                        mediaPlayer.start();
                    } else {
                        // Sound has played the maximum number of times, so stop it
                        stopSound();
                    }
                }
            });
        }
        mediaPlayer.start();
    }
    private void stopSound() {
        playCount = 0; // Reset the play count
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
