/*
 * Drives ControlActivity's Bluetooth button and its BluetoothSelectDialog under Robolectric.
 * Intents sent by the test stand in for the system's discovery broadcasts, and idle() from
 * WifiLinkTest runs the receivers on the main looper. The shadow RFCOMM socket receives the
 * commands the app writes. tearDown closes any link so the next test starts without one.
 */
package com.example.c6h6.rl78racer;

import static com.example.c6h6.rl78racer.WifiLinkTest.awaitLink;
import static com.example.c6h6.rl78racer.WifiLinkTest.drawn;
import static com.example.c6h6.rl78racer.WifiLinkTest.idle;
import static com.example.c6h6.rl78racer.WifiLinkTest.touch;
import static com.example.c6h6.rl78racer.WifiLinkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.c6h6.rl78racer.connect.BluetoothConnectAdapter;
import com.example.c6h6.rl78racer.connect.BluetoothSelectDialog;
import com.example.c6h6.rl78racer.connect.DBHelper;
import com.example.c6h6.rl78racer.widget.JoystickView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Bluetooth, with Robolectric's adapter playing the system and its RFCOMM socket the car. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * SAVED is stored in the database before the picker opens, and FOUND is the address the
     * simulated discovery reports.
     */
    private static final String SAVED = "00:11:22:33:44:55";
    private static final String FOUND = "66:77:88:99:AA:BB";

    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    /**
     * JUnit makes a new test instance for each test, so every test launches its own activity
     * before its body runs.
     */
    private final ControlActivity activity = ControlActivityTest.launch().get();

    private BluetoothSelectDialog openPicker() {
        activity.findViewById(R.id.btn_bluetooth).performClick();
        // The latest dialog is the picker only if the click opened one; a later test relies on it
        // staying the same when no picker opens.
        return (BluetoothSelectDialog) ShadowDialog.getLatestDialog();
    }

    /** Searches and lets the system report one device and the end of discovery. */
    private Button search(BluetoothSelectDialog dialog, String address) {
        Button search = dialog.findViewById(R.id.btn_search);
        search.performClick();
        // Mimics the system reporting one found device; without the idle() that follows, the
        // receiver has not run and the list is unchanged.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bluetooth.getRemoteDevice(address)));
        idle();
        return search;
    }

    @Test
    public void pickerListsSearchesAndDeletesDevices() {
        BluetoothDevice saved = bluetooth.getRemoteDevice(SAVED);
        shadowOf(saved).setName("Racer");
        new DBHelper(activity).insert(saved);
        BluetoothSelectDialog dialog = openPicker();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.str_bluetoothDialog_title), shadowOf(dialog).getTitle());
        // The row is built straight from the adapter because the list is never laid out; row 0 is
        // the saved device.
        View row = dialog.usededListView.getAdapter().getView(0, null, dialog.usededListView);
        assertEquals("Racer", ((TextView) row.findViewById(R.id.list_with_button_text_name)).getText().toString());
        assertEquals(" - " + SAVED, ((TextView) row.findViewById(R.id.list_with_button_text_address)).getText().toString());
        Button delete = row.findViewById(R.id.list_with_button_button);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // Bluetooth off: search asks to enable it and starts no discovery.
        dialog.findViewById(R.id.btn_search).performClick();
        // The enable request goes out as an activity started for result; the shadow adapter stays
        // disabled, so discovery never starts.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(bluetooth.isDiscovering());

        // With the shadow adapter enabled, the next search really starts discovery.
        shadowOf(bluetooth).setEnabled(true);
        Button search = search(dialog, FOUND);
        View progress = dialog.findViewById(R.id.search_progress_container);
        assertEquals(activity.getString(R.string.stop), search.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(FOUND, ((BluetoothDevice) dialog.searchedListView.getItemAtPosition(0)).getAddress());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(activity.getString(R.string.search), search.getText().toString());
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // Searching again empties the list; an empty search leaves a blank row that picks nothing.
        search.performClick();
        // The list is cleared as soon as search is clicked, before any broadcast arrives.
        assertEquals(0, dialog.searchedListView.getCount());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        // The count goes from 0 to 1 only because of the finish broadcast, so this row holds no
        // device.
        assertEquals(1, dialog.searchedListView.getCount());
        dialog.searchedListView.performItemClick(null, 0, 0);
        idle();
        assertTrue(dialog.isShowing());

        delete.performClick();
        // One click on the row's delete button empties both the database and the shown list.
        assertTrue(new DBHelper(activity).getAll().isEmpty());
        assertEquals(0, dialog.usededListView.getCount());
    }

    @Test
    public void choosingADeviceConnectsAndDrives() throws Exception {
        shadowOf(bluetooth).setEnabled(true);
        // The stick is drawn before touching, as WifiLinkTest's drawn() does for every stick that
        // takes touches.
        JoystickView left = drawn((JoystickView) activity.findViewById(R.id.joystickViewLeft));
        BluetoothSelectDialog dialog = openPicker();
        search(dialog, FOUND);
        dialog.searchedListView.performItemClick(null, 0, 0);
        idle();
        // Choosing a found device closes the picker and gives the activity a Bluetooth adapter.
        assertFalse(dialog.isShowing());
        assertTrue(activity.adapter instanceof BluetoothConnectAdapter);
        // The connection completes on another thread, so the test polls isConnect instead of
        // asserting at once.
        awaitLink(activity);

        // Pushing up and releasing gives "wwq": w on press, w again on release, then q, as in the
        // Wi-Fi test.
        touch(left, MotionEvent.ACTION_DOWN, 0, -0.9);
        touch(left, MotionEvent.ACTION_UP, 0, -0.9);
        // The shadow socket for this device and UUID exposes, through its sink, the bytes the app
        // wrote.
        InputStream car = shadowOf(bluetooth.getRemoteDevice(FOUND)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        // The bytes are written from the link's thread, so the test polls until all three are
        // there.
        waitFor(() -> {
            try {
                return car.available() >= 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("wwq", new String(car.readNBytes(3), StandardCharsets.US_ASCII));

        // Pressed while connected, the button disconnects and shows no picker.
        Dialog latest = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btn_bluetooth).performClick();
        // The latest dialog is unchanged, so pressing while connected opened no new picker.
        assertSame(latest, ShadowDialog.getLatestDialog());
        // join waits up to 5 seconds for the link's thread to end before the link is checked.
        activity.adapter.join(5000);
        assertFalse(activity.adapter.isConnect());
        idle();

        // Choosing the same device again saves no second row.
        BluetoothSelectDialog again = openPicker();
        // Each press builds a fresh picker rather than reusing the old one.
        assertNotSame(dialog, again);
        search(again, FOUND);
        again.searchedListView.performItemClick(null, 0, 0);
        idle();
        // The first choice saved the device; choosing it again leaves the count at one.
        assertEquals(1, new DBHelper(activity).getAll().size());
    }

    @After
    public void tearDown() throws Exception {
        // The adapter singleton outlives the test, so no link may stay open for the next one.
        if (activity.adapter != null) {
            activity.adapter.disconnect();
            // The wait is bounded at 5 seconds so a stuck link thread cannot hang teardown.
            activity.adapter.join(5000);
        }
    }
}
