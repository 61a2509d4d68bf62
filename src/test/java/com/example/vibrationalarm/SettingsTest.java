/*
 * Robolectric tests of MainActivity's settings: what the screen shows when it first opens, and how
 * Update settings saves the fields. Settings are kept as a JSON string under "settings" in the
 * "MainActivity" preferences, the same place TestSupport.saveSettings writes to, and saved reads
 * them back. The phone number field is shown only while the emitter role is chosen. A new activity
 * restores every saved field.
 */
package com.example.vibrationalarm;

import static com.example.vibrationalarm.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the screen opens with its settings, and Update settings keeps them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Null if nothing has been saved yet.
     */
    private static String saved() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("MainActivity", 0).getString("settings", null);
    }

    @Test
    public void opensWithDefaultsSavedSensorsAndPermissionRequest() throws Exception {
        // Only a gyroscope is added, so the screen reports Gyro Y and Accel N.
        TestSupport.addSensor(Sensor.TYPE_GYROSCOPE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        TextView status = activity.findViewById(R.id.connectionStatusText);
        assertEquals("Disconnected", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        // The client id defaults to the device model.
        assertEquals(Build.MODEL, text(activity, R.id.clientId));
        assertEquals("1", text(activity, R.id.gyroThresh));
        assertEquals("0.2", text(activity, R.id.accelThresh));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioReceiver)).isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editTextPhone).getVisibility());
        assertEquals("Gyro: Y", text(activity, R.id.textGyro));
        assertEquals("Accel: N", text(activity, R.id.textAccel));

        // The defaults are saved as soon as the screen opens, with no button clicked.
        JSONObject settings = new JSONObject(saved());
        assertEquals(Build.MODEL, settings.getString("clientId"));
        assertEquals("receiver", settings.getString("role"));

        // All three permissions are requested when the screen opens.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("WiFi Aware is"));
    }

    @Test
    public void updateSavesFieldsKeepsThemAcrossRestartsAndFallsBackOnBadThreshold() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View phone = activity.findViewById(R.id.editTextPhone);
        // The phone field follows the role: visible for emitter and invisible for receiver. The
        // last click leaves emitter chosen for the save.
        activity.findViewById(R.id.radioEmitter).performClick();
        assertEquals(View.VISIBLE, phone.getVisibility());
        activity.findViewById(R.id.radioReceiver).performClick();
        assertEquals(View.INVISIBLE, phone.getVisibility());
        activity.findViewById(R.id.radioEmitter).performClick();

        ((EditText) activity.findViewById(R.id.clientId)).setText("phone-a");
        ((EditText) phone).setText("+15550100999");
        ((EditText) activity.findViewById(R.id.gyroThresh)).setText("abc");
        ((EditText) activity.findViewById(R.id.accelThresh)).setText("0.5");
        activity.findViewById(R.id.buttonUpdateSettings).performClick();

        JSONObject settings = new JSONObject(saved());
        assertEquals("phone-a", settings.getString("clientId"));
        assertEquals("+15550100999", settings.getString("phoneNumber"));
        // The threshold is saved exactly as typed; it is only turned into a number when it is
        // used.
        assertEquals("abc", settings.getString("gyroThresh"));
        assertEquals("0.5", settings.getString("accelThresh"));
        assertEquals("emitter", settings.getString("role"));

        // "abc" falls back to a gyro threshold of 2: a turn of 1.5 is no movement, 2.5 is.
        Sensor gyroscope = TestSupport.addSensor(Sensor.TYPE_GYROSCOPE);
        // The monitor is started directly, after the sensor exists, without connecting.
        activity.movementMonitor.startMovementMonitor();
        TestSupport.move(gyroscope, 1.5f, 0, 0);
        // An empty status shows that no movement was reported.
        assertEquals("", text(activity, R.id.statusText));
        TestSupport.move(gyroscope, 2.5f, 0, 0);
        assertEquals("Phone has moved! 2.50", text(activity, R.id.statusText));

        // A new activity reads the saved JSON back into every field and the role.
        MainActivity restarted = Robolectric.setupActivity(MainActivity.class);
        assertEquals("phone-a", text(restarted, R.id.clientId));
        assertEquals("+15550100999", text(restarted, R.id.editTextPhone));
        assertEquals("abc", text(restarted, R.id.gyroThresh));
        assertTrue(((RadioButton) restarted.findViewById(R.id.radioEmitter)).isChecked());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.editTextPhone).getVisibility());
    }
}
