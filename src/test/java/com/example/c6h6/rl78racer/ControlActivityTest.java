/*
 * Checks that the launcher starts ControlActivity with both joysticks and its buttons, and that
 * the settings screen saves only on a valid OK. launch() and openSettings() are shared with the
 * other tests. Robolectric only records started activities, so openSettings follows the recorded
 * intent and builds the SettingDialog itself.
 */
package com.example.c6h6.rl78racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.example.c6h6.rl78racer.widget.JoystickView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    /** Starts the app as the launcher does: the MAIN/LAUNCHER activity of the manifest. */
    static ActivityController<ControlActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry points to another activity.
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views are attached
        // and visible.
        return Robolectric.buildActivity(ControlActivity.class, intent).setup();
    }

    /** Presses the settings button and opens the SettingDialog it starts. */
    static SettingDialog openSettings(ControlActivity activity) {
        activity.findViewById(R.id.btn_setting).performClick();
        // Robolectric records the intent rather than starting the activity; taking it consumes it,
        // so each call needs its own button click.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingDialog.class.getName(), started.getComponent().getClassName());
        // The dialog is a separate activity and reaches the activity's settings only through
        // SharedPreferences.
        return Robolectric.buildActivity(SettingDialog.class, started).setup().get();
    }

    @Test
    public void startShowsJoysticksAndButtons() {
        ControlActivity activity = launch().get();

        JoystickView left = activity.findViewById(R.id.joystickViewLeft);
        JoystickView right = activity.findViewById(R.id.joystickViewRight);
        // The activity itself listens to both sticks.
        assertSame(activity, left.onJoystickMoveListener);
        assertSame(activity, right.onJoystickMoveListener);
        assertTrue(left.isShown() && right.isShown());
        assertTrue(activity.findViewById(R.id.btn_bluetooth).isShown());
        assertTrue(activity.findViewById(R.id.btn_setting).isShown());
    }

    @Test
    public void settingsShowDefaultsSaveOnOkAndNotOnCancel() throws Exception {
        ControlActivity activity = launch().get();
        // The assertions below read this store after the dialog's OK, which shows the dialog
        // writes to the same preferences.
        SharedPreferences preferences = activity.preferences;
        int port;
        // Binding port 0 borrows a free port number; the socket is closed at once, so only the
        // number is used.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }

        SettingDialog dialog = openSettings(activity);
        EditText ip = dialog.findViewById(R.id.edit_tcp_ip);
        EditText portText = dialog.findViewById(R.id.edit_port);
        assertEquals(SettingDialog.DEFAULT_IP, ip.getText().toString());
        assertEquals(String.valueOf(SettingDialog.DEFAULT_PORT), portText.getText().toString());
        ip.setText("127.0.0.1");
        dialog.findViewById(R.id.btn_cancel).performClick();
        // Cancel finishes the dialog.
        assertTrue(dialog.isFinishing());
        // Although the IP text was edited, cancel stores no IP key.
        assertFalse(preferences.contains(SettingDialog.KEY_DEVICE_IP));

        // A blank port saves nothing and keeps the dialog open.
        dialog = openSettings(activity);
        ((EditText) dialog.findViewById(R.id.edit_tcp_ip)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.edit_port)).setText("");
        dialog.findViewById(R.id.btn_ok).performClick();
        // A blank port keeps the dialog open.
        assertFalse(dialog.isFinishing());
        assertFalse(preferences.contains(SettingDialog.KEY_DEVICE_IP));

        ((EditText) dialog.findViewById(R.id.edit_port)).setText(String.valueOf(port));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isFinishing());
        // Both the IP and the port are stored only after OK with a valid port.
        assertEquals("127.0.0.1", preferences.getString(SettingDialog.KEY_DEVICE_IP, null));
        assertEquals(port, preferences.getInt(SettingDialog.KEY_DEVICE_PORT, -1));
    }
}
