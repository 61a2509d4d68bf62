/*
 * Runs the app's only screen: it loads a role and two thresholds from saved preferences, connects
 * to a WebSocket relay, and in the emitter role reports phone movement. onCreate registers a
 * movement callback that sends a phoneMoved message and an SMS, then reports the phone steady one
 * second later. A one-thread scheduler sends a ping every 30 seconds and also runs delayed
 * reconnects. The settings JSONObject is shared state: loadSettings fills both it and the input
 * fields, updateSettings copies the fields back into it and into preferences, and connect passes
 * it to the socket listener. onConnecting, onConnected and onDisconnected track the connection and
 * post their label updates to the UI thread.
 */
package com.example.vibrationalarm;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.icu.text.SimpleDateFormat;
import android.net.wifi.aware.WifiAwareManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks, dispatching in onClick by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String SMS_MESSAGE = "The phone has been moved!";
    private static final String PHONE_NUMBER = "+15550100123";
    /**
     * Sent with the single batched permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final int PERMISSION_REQUEST_SEND_SMS = 123;
    private static final int REQUEST_BACKGROUND_LOCATION_PERMISSION = 456;

    private WebSocket webSocket;
    private OkHttpClient client;
    /**
     * The movement callback sets this and clears it one second later. Only the first movement in
     * that window sends the alert and SMS; later ones are only logged.
     */
    private boolean hasWarned = false;
    private ScheduledExecutorService scheduler;
    private SensorManager sensorManager;
    private Sensor gyroscope;
    private Sensor accelerometer;
    /**
     * Incremented by reconnect for each retry it schedules, and reset to 0 by the Connect button.
     */
    private int reconnectAttempts = 0;
    private int maxReconnectAttempts = 5;
    private final long reconnectDelay = 3; // Delay in seconds
    /**
     * Starts true, so reconnect gives up until the Connect button clears this flag. Disconnect
     * sets it again.
     */
    private boolean disconnected = true;

    MyWebSocketListener listener;
    private RadioGroup radioGroup;
    private TextView textAccel;
    private TextView textGyro;
    private TextView statusText;
    private TextView textAlert;
    private TextView connectionStatusText;


    private EditText clientId;
    private EditText phoneNumber;
    private EditText gyroThresh;
    private EditText accelThresh;
    private RadioButton radioReceiver;
    private RadioButton radioEmitter;
    private Button buttonUpdate;
    private Button buttonStartMonitoring;
    private Button buttonStopMonitoring;
    private Button buttonDisconnect;
    private Button buttonConnect;
    private Context context;
    Intent serviceIntent;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPref;
    JSONObject settings;

    private float[] gravity = new float[3];
    private float[] linearAcceleration = new float[3];
    /**
     * Parsed from the gyroThresh setting and passed to the monitor as its gyro sensitivity.
     */
    private float MOVEMENT_THRESHOLD = 1.0f;
    /**
     * Parsed from the accelThresh setting and passed to the monitor as its accelerometer
     * sensitivity.
     */
    private float sensitivity = 0.2f;
    private boolean thresholdExceeded = false;
    /**
     * Created in onCreate on the main thread, so posted runnables run where views may be touched.
     */
    private Handler handler;

    MovementMonitor movementMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();

        // Must come after the context assignment above, because every permission check reads that
        // field.
        requestNecessaryPermissions();
        // Created this early because onDisconnected and loadSettings, both called further down,
        // use it.
        movementMonitor = new MovementMonitor(getApplicationContext());
        MovementMonitor.onMovementListener listener = new MovementMonitor.onMovementListener() {
            @Override
            public void onPhoneMoved(float magnitude) {
                // Logged for every callback, including those suppressed by hasWarned below.
                Log.d("FGS", "Phone moved with magnitude " + String.format("%.2f", magnitude));
                if (!hasWarned) {
                    hasWarned = true;
                    statusText.setText("Phone has moved! " + String.format("%.2f", magnitude));
                    Log.d("Movement", "Phone moved with magnitude: " + magnitude);
                    // If the JSON put, the send or the SMS call throws, the exception is printed
                    // and the steady timer below is still scheduled.
                    try {
                        JSONObject alertMessage = new JSONObject();
                        alertMessage.put("type", "phoneMoved");
                        sendMessage(alertMessage.toString());
                        sendSmsMessage(settings.optString("phoneNumber"), SMS_MESSAGE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After 1000 ms, sends the steady status and re-arms the alert so the next
                    // movement is reported again.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reportPhoneSteady();
                            hasWarned = false;
                        }
                    }, 1000);
                }
            }
        };
        movementMonitor.setOnMovementListener(listener);

        // Only shows a toast; the availability result is used nowhere else.
        WifiAwareManager wifiAwareManager = (WifiAwareManager) getSystemService(WIFI_AWARE_SERVICE);
        if (wifiAwareManager != null && wifiAwareManager.isAvailable()) {
            Log.d("WifiAware", "available");
            Toast.makeText(this, "WiFi Aware is supported on this device", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("WifiAware", "not available");
            Toast.makeText(this, "WiFi Aware is not supported on this device", Toast.LENGTH_SHORT).show();
        }

        handler = new Handler();

        serviceIntent = new Intent(this, MyForegroundService.class);
        radioGroup = findViewById(R.id.radioGroup);
        statusText = findViewById(R.id.statusText);
        textAccel = findViewById(R.id.textAccel);
        textGyro = findViewById(R.id.textGyro);
        textAlert = findViewById(R.id.textAlert);
        // Needed so the alert log, which grows with each prepended entry, can be scrolled.
        textAlert.setMovementMethod(new ScrollingMovementMethod());
        connectionStatusText = findViewById(R.id.connectionStatusText);
        // Runs after textGyro and textAccel are found, because it writes to both.
        initSensors();

        radioReceiver = findViewById(R.id.radioReceiver);
        radioEmitter = findViewById(R.id.radioEmitter);
        clientId = findViewById(R.id.clientId);
        phoneNumber = findViewById(R.id.editTextPhone);
        gyroThresh = findViewById(R.id.gyroThresh);
        accelThresh = findViewById(R.id.accelThresh);
        buttonUpdate = findViewById(R.id.buttonUpdateSettings);
        buttonDisconnect = findViewById(R.id.disconnect);
        buttonConnect = findViewById(R.id.buttonConnect);
        buttonStartMonitoring = findViewById(R.id.startMonitoring);
        buttonStopMonitoring = findViewById(R.id.stopMonitoring);

        // Shows the red Disconnected state and stops the monitor. With no socket or client yet,
        // its disconnect call does nothing.
        onDisconnected();

        // Activity-private preferences; loadSettings and updateSettings read and write the JSON
        // under the key "settings".
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        // Needs sharedPref, editor and every input view found above. It also writes its values
        // back through updateSettings.
        loadSettings();
        buttonUpdate.setOnClickListener(this);
        buttonDisconnect.setOnClickListener(this);
        buttonConnect.setOnClickListener(this);
        buttonStartMonitoring.setOnClickListener(this);
        buttonStopMonitoring.setOnClickListener(this);

        // Registered after loadSettings, so the setChecked calls made there don't trigger it. It
        // changes the role in settings but doesn't save it.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radioReceiver) {
                Log.d("Mode", "Receiver selected");
                try {
                    settings.put("role", "receiver");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // INVISIBLE hides the number field but keeps its space in the layout.
                phoneNumber.setVisibility(View.INVISIBLE);
            } else if (checkedId == R.id.radioEmitter) {
                Log.d("Mode", "Emitter selected");
                Log.d("onClick", "Set: emitter");
                phoneNumber.setVisibility(View.VISIBLE);

                try {
                    settings.put("role", "emitter");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // One thread serves both pings and reconnects, so a scheduled reconnect can wait behind a
        // ping.
        scheduler = Executors.newScheduledThreadPool(1);
        // First ping after 30 s, then 30 s after the previous one ends. It is skipped while no
        // socket has been created.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (webSocket != null) {
                    Log.d("KeepAlive", "Sending ping packet");
                    try {
                        JSONObject ping = new JSONObject();
                        ping.put("type", "ping");
                        sendMessage(ping.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Matches services by fully qualified class name against those that ActivityManager reports as
     * running. On newer Android versions, getRunningServices lists only the caller's own services.
     */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows Connecting, closes any previous socket and client, then opens a socket with a new
     * client and listener. The URL comes from the serverUrl setting, or the relay default when
     * that key is absent.
     */
    void connect() {
        onConnecting();
        String serverUrl = settings.optString("serverUrl", "wss://relay.example");
        disconnect(); // closes the previous socket, if any
        // A new client is needed because disconnect shut down the old client's dispatcher
        // executor, which then accepts no new calls.
        client = new OkHttpClient();
        Request request = new Request.Builder().url(serverUrl).build();
        // The listener gets this activity and the same settings object, not a snapshot of it.
        listener = new MyWebSocketListener(this, settings);
        webSocket = client.newWebSocket(request, listener);

    }

    /**
     * Close code 1000 is a normal closure in the WebSocket standard. Executor shutdown lets
     * running calls finish but refuses new ones.
     */
    void disconnect() {
        if (webSocket != null) {
            webSocket.close(1000, "Manual disconnect");
        }
        if (client != null) {
            client.dispatcher().executorService().shutdown();
        }
    }

    /**
     * Closes the current socket, then, unless the guard stops it, schedules one connect after
     * reconnectDelay (3 s). With a max of 5, calls one to five schedule retries as the count goes
     * from 0 to 5; the sixth call sees 5 >= 5 and gives up.
     */
    void reconnect() {
        disconnect();
        Log.d("WebSocket", "Reconnect attempts: " + reconnectAttempts);
        // This reads as (attempts >= max AND max != 0) OR disconnected OR destroyed. A
        // maxReconnectAttempts of 0 therefore means retry without limit, and the disconnected flag,
        // like the scheduler that onDestroy shut down, stops retries whatever the count is.
        if (reconnectAttempts >= maxReconnectAttempts && maxReconnectAttempts != 0 || disconnected
                || scheduler.isShutdown()) {
            System.out.println("Max reconnect attempts reached. Giving up.");
            return;
        }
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
     * Puts the status label into its gray Connecting state.
     */
    void onConnecting() {
        // Retries call this from the scheduler's thread, so the view update is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionStatusText.setText("Connecting...");
                connectionStatusText.setTextColor(Color.GRAY);
            }
        });
    }

    /**
     * Shows green Connected. In the emitter role it also starts movement monitoring and sends an
     * initial steady status.
     */
    void onConnected() {
        // The socket listener calls this from its own thread, so the view updates are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionStatusText.setTextColor(Color.GREEN);
                connectionStatusText.setText("Connected");
                try {
                    // getString throws if role is missing, and that is rethrown on the UI thread.
                    // Once loadSettings has run to its end, updateSettings has written a role.
                    if (settings.getString("role").equals("emitter")) {
                        movementMonitor.startMovementMonitor();
                        statusText.setText("Movement monitoring ACTIVE");
                        reportPhoneSteady();
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Only the label change is posted to the UI thread; stopMovementMonitor runs on the caller's
     * thread.
     */
    void onDisconnected() {
        Log.d("WebSocket", "Disconnecting...");
        disconnect();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionStatusText.setText("Disconnected");
                connectionStatusText.setTextColor(Color.RED);
            }
        });
        movementMonitor.stopMovementMonitor();
    }

    /**
     * Only reports which sensors exist; no sensor listener is registered here. If SensorManager is
     * null, both references stay null and both labels read N.
     */
    void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (gyroscope != null) {
            textGyro.setText("Gyro: Y");
        } else {
            textGyro.setText("Gyro: N");
        }
        if (accelerometer != null) {
            textAccel.setText("Accel: Y");
        } else {
            textAccel.setText("Accel: N");
        }
    }

    /**
     * Copies the four text fields and the role into settings, then saves the JSON. If neither
     * radio button is checked, the role falls back to receiver.
     */
    void updateSettings() {
        Log.d("onClick", "Updating settings");
        try {
            settings.put("clientId", clientId.getText());
            settings.put("phoneNumber", phoneNumber.getText());
            settings.put("gyroThresh", gyroThresh.getText());
            settings.put("accelThresh", accelThresh.getText());
            if (radioReceiver.isChecked()) {
                settings.put("role", "receiver");
            } else if (radioEmitter.isChecked()) {
                settings.put("role", "emitter");
            } else {
                settings.put("role", "receiver");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        editor.putString("settings", settings.toString());
        // apply writes to disk asynchronously and reports no failure.
        editor.apply();
    }

    /**
     * Reads the saved JSON, or an empty object when nothing is stored. It fills the fields, using
     * defaults for missing keys, and parses the thresholds into the monitor.
     */
    void loadSettings() {
        try {
            String jsonString = sharedPref.getString("settings", new JSONObject().toString());
            settings = new JSONObject(jsonString);
            Log.d("Settings", "JSON String: " + jsonString);

            clientId.setText(settings.optString("clientId", Build.MODEL));
            phoneNumber.setText(settings.optString("phoneNumber", "")); // Empty default
            gyroThresh.setText(settings.optString("gyroThresh", "1")); // Default 1
            accelThresh.setText(settings.optString("accelThresh", "0.2")); // Default 0.2

            String role = settings.optString("role", "receiver");
            if (role.equals("receiver")) {
                radioReceiver.setChecked(true);
                radioEmitter.setChecked(false);
            } else {
                radioReceiver.setChecked(false);
                radioEmitter.setChecked(true);
            }

            try {
                // A stored gyroThresh of "abc" throws here; the catch logs it and falls back to
                // 2.0. An empty store gives accelThresh 0.2 for both the field and sensitivity.
                MOVEMENT_THRESHOLD = Float.parseFloat(settings.optString("gyroThresh", "2"));
            } catch (NumberFormatException e) {
                Log.e("SettingsError", "Invalid gyroThresh: " + settings.optString("gyroThresh", "null"));
                MOVEMENT_THRESHOLD = 2.0f; // Fallback value
            }
            try {
                sensitivity = Float.parseFloat(settings.optString("accelThresh", "0.2"));
            } catch (NumberFormatException e) {
                Log.e("SettingsError", "Invalid accelThresh: " + settings.optString("accelThresh", "null"));
                sensitivity = 0.2f; // Fallback value
            }
            movementMonitor.setGyroSensitivity(MOVEMENT_THRESHOLD);
            movementMonitor.setAccelerometerSensitivity(sensitivity);

            if (settings.optString("role", "receiver").equals("emitter")) {
                radioEmitter.setChecked(true);
                radioReceiver.setChecked(false);
                // Visibility is set here because the radio listener isn't registered yet when
                // onCreate first calls this method.
                phoneNumber.setVisibility(View.VISIBLE);
            } else {
                radioEmitter.setChecked(false);
                radioReceiver.setChecked(true);
                phoneNumber.setVisibility(View.INVISIBLE);
            }

            // Copies the field values, defaults included, back into settings and preferences, so
            // keys missing before are stored afterwards.
            updateSettings();

        } catch (JSONException e) {
            Log.e("SettingsError", "Invalid JSON in settings", e);
        }
    }

    /**
     * Newest entry goes on top: the "MM-dd HH:mm:ss" timestamp and message are placed before the
     * existing text. It touches a view, so it must run on the UI thread.
     */
    private void prependTextWithTimestamp(String message) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        String currentText = textAlert.getText().toString();
        String newText = timestamp + ": " + message + "\n" + currentText;
        Log.d("prependTextWithTimestamp", newText);
        textAlert.setText(newText);
    }

    /**
     * Parsing runs on the caller's thread, and only the view update is posted to the UI thread. A
     * message without a source is logged as an error and not shown.
     */
    void onAlert(JSONObject message) {
        String alertSource;
        try {
            alertSource = message.getString("source");
            Log.d("onAlert", alertSource);
            runOnUiThread(() -> prependTextWithTimestamp(alertSource + ": ALERT"));
        } catch (JSONException e) {
            Log.e("onAlert", "Couldn't parse alertSource: " + e.getMessage());
        }
    }

    /**
     * Collects only the permissions not yet granted and asks for all of them in one request, or
     * makes no request when none are missing. Background location is checked only from Q onward,
     * and notifications and nearby Wi-Fi only from Tiramisu onward.
     */
    private void requestNecessaryPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.SEND_SMS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            Log.d("Permissions", "Requesting permissions");
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow below also stops the keep-alive pings, and reconnect gives up once the
        // scheduler reports it is shut down.
        super.onDestroy();
        if (webSocket != null) {
            webSocket.close(1000, "App destroyed");
        }
        if (scheduler != null) {
            scheduler.shutdownNow(); // also drops a pending reconnect
        }
    }

    /**
     * Drops the message when no socket has been created, and ignores the result of send.
     */
    private void sendMessage(String message) {
        if (webSocket != null) {
            webSocket.send(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Monitoring stops when the screen leaves the foreground. onResume doesn't restart it; only
     * onConnected does.
     */
    @Override
    protected void onPause() {
        super.onPause();
        movementMonitor.stopMovementMonitor();
    }

    /**
     * Sends a status message and updates statusText, so it must run on the UI thread. The handler
     * callback and onConnected's runnable both do.
     */
    void reportPhoneSteady() {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "status");
            message.put("status", "phoneSteady");
            sendMessage(message.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        statusText.setText("Phone is steady");
    }

    /**
     * Checks the permission again at send time, since it may have been denied at startup. No sent
     * or delivery intents are passed, so the toast only means the message was handed to
     * SmsManager.
     */
    private void sendSmsMessage(String phoneNumber, String message) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNumber, null, message, null, null);
            Toast.makeText(this, "SMS sent", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "SMS permission denied", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.disconnect:
                Log.d("onClick", "Disconnect");
                // Setting this flag stops any later reconnect attempts.
                disconnected = true;
                disconnect();
                break;

            case R.id.buttonConnect:
                disconnected = false;
                // Resets the count so a fresh Connect gets the full retry budget.
                reconnectAttempts = 0;
                Log.d("onClick", "Connect clicked");
                connect();
                break;

            case R.id.buttonUpdateSettings:
                // Saves the fields, reloads them so the thresholds are parsed into the monitor
                // again, then closes the socket so the next connect uses the new settings.
                updateSettings();
                Log.d("Settings", settings.toString());
                loadSettings();
                disconnect();
                break;

            case R.id.startMonitoring:
                serviceIntent.putExtra("inputExtra", "Foreground Service Example");
                // The service receives the settings as they are at this click, serialized to a
                // JSON string.
                serviceIntent.putExtra("settings", settings.toString());

                // Prevents a second start while the service is already listed as running.
                if (isServiceRunning(context, MyForegroundService.class)) {
                    // Service is already running
                    Log.d("onClick", "Foreground service is already running!");
                } else {
                    ContextCompat.startForegroundService(this, serviceIntent);
                }
                break;

            case R.id.stopMonitoring:
                // Uses the same intent, so it targets MyForegroundService.
                stopService(serviceIntent);
                break;
        }
    }


    /**
     * Only logs each outcome and gates nothing here. The SMS path checks its permission again when
     * it sends.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permissions", permissions[i] + " granted");
                } else {
                    Log.w("Permissions", permissions[i] + " denied");
                }
            }
        }
    }

    /**
     * No extra state is saved; loadSettings rebuilds the fields from preferences when the activity
     * is recreated.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
