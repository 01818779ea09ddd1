/*
 * Tests the Wi-Fi link against a loopback ServerSocket that plays the car. setUp saves the port
 * ahead of time, and connect() saves the IP through the settings dialog, accepts the app's socket
 * and waits for isConnect. The static helpers are shared with BluetoothTest: waitFor polls a
 * condition, idle() drains the paused main looper, touch() turns radius-relative offsets into
 * screen points, and drawn() renders a stick. tearDown closes the server and breaks the link so no
 * thread outlives the test.
 */
package com.example.c6h6.rl78racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.EditText;

import com.example.c6h6.rl78racer.connect.RL78Data;
import com.example.c6h6.rl78racer.widget.JoystickView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Wi-Fi link, with a loopback server socket playing the car. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
    private ServerSocket server;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the backlog is 1 and the socket listens on loopback only.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept gives up after 5 seconds, so a missing connection fails the test instead of
        // hanging it.
        server.setSoTimeout(5000);
        // The port was saved earlier, so entering the IP changes one key and connects once.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingDialog.TAP_PREFERENCES, 0)
                .edit().putInt(SettingDialog.KEY_DEVICE_PORT, server.getLocalPort()).commit();
        controller = ControlActivityTest.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // The link is broken after the server closes so no connection survives into the next test.
        activity.breakConnection();
    }

    private void saveSettings(String ip, int port) {
        SettingDialog dialog = ControlActivityTest.openSettings(activity);
        ((EditText) dialog.findViewById(R.id.edit_tcp_ip)).setText(ip);
        ((EditText) dialog.findViewById(R.id.edit_port)).setText(String.valueOf(port));
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about 5 seconds, and stops early once true; the
        // final assert checks again and fails if still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        // With the main looper paused, posted messages wait until this runs every task that is
        // due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Socket connect() throws Exception {
        saveSettings("127.0.0.1", server.getLocalPort());
        // This blocks until the app's link thread connects.
        Socket car = server.accept();
        car.setSoTimeout(5000);
        awaitLink(activity);
        // Runs what the link posted to the main thread, such as hiding the connecting dialog,
        // which a later test checks.
        idle();
        return car;
    }

    static void awaitLink(BaseActivity activity) throws InterruptedException {
        waitFor(() -> activity.adapter.isConnect());
    }

    static void touch(JoystickView stick, int action, double dx, double dy) {
        // Offsets are in joystick radii; dy of -0.9 puts the touch 0.9 radius above the centre,
        // since screen y grows downward.
        float x = (float) (stick.getCenterX() + dx * stick.getJoystickRadius());
        float y = (float) (stick.getCenterY() + dy * stick.getJoystickRadius());
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static JoystickView drawn(JoystickView stick) {
        // Draws the stick once onto an off-screen bitmap of its own size; the tests do this before
        // any touch.
        stick.draw(new Canvas(Bitmap.createBitmap(stick.getWidth(), stick.getHeight(), Bitmap.Config.ARGB_8888)));
        return stick;
    }

    @Test
    public void savedSettingsConnectByTcp() throws Exception {
        saveSettings("", server.getLocalPort());
        // An empty IP is rejected with this toast.
        assertEquals("접속정보가 잘못되었습니다.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // 70000 is above the highest TCP port, 65535, so it is rejected with the same toast.
        saveSettings("127.0.0.1", 70000);
        assertEquals("접속정보가 잘못되었습니다.", ShadowToast.getTextOfLatestToast());
        server.setSoTimeout(300);
        // A short accept timeout shows that neither rejected save tried to connect.
        assertThrows(SocketTimeoutException.class, server::accept);
        server.setSoTimeout(5000);

        Socket car = connect();
        // The latest dialog is the connecting dialog, and it is already hidden once the link is
        // up.
        assertSame(activity.connectingDialog, ShadowDialog.getLatestDialog());
        assertFalse(activity.connectingDialog.isShowing());

        // Nothing listens on the new port: the old link is dropped and the progress closes.
        int deadPort;
        // The port is free and then closed, so nothing listens on it.
        try (ServerSocket unused = new ServerSocket(0)) {
            deadPort = unused.getLocalPort();
        }
        saveSettings("127.0.0.1", deadPort);
        // Reading -1 shows the app closed the old socket when the settings changed.
        assertEquals(-1, car.getInputStream().read());
        activity.adapter.join(5000);
        idle();
        assertFalse(activity.adapter.isConnect());
        assertFalse(activity.connectingDialog.isShowing());
    }

    @Test
    public void joysticksSendCommands() throws Exception {
        JoystickView left = drawn((JoystickView) activity.findViewById(R.id.joystickViewLeft));
        JoystickView right = drawn((JoystickView) activity.findViewById(R.id.joystickViewRight));
        touch(left, MotionEvent.ACTION_MOVE, 0, -0.9);
        // A move before any link sends nothing and only shows the not-connected toast.
        assertEquals(activity.getString(R.string.str_devicenotconnected), ShadowToast.getTextOfLatestToast());

        Socket car = connect();
        touch(left, MotionEvent.ACTION_DOWN, 0, -0.9);  // up: w
        touch(left, MotionEvent.ACTION_MOVE, -0.9, 0);  // left: a
        touch(left, MotionEvent.ACTION_MOVE, 0, 0.9);   // down: s
        touch(left, MotionEvent.ACTION_MOVE, 0.9, 0);   // right: d
        touch(left, MotionEvent.ACTION_MOVE, 0.1, 0);   // low power: q
        touch(left, MotionEvent.ACTION_UP, 0.9, 0);     // d, then q on release
        touch(right, MotionEvent.ACTION_DOWN, 0, -0.9); // w
        touch(right, MotionEvent.ACTION_MOVE, 0.05, -0.9); // still w: not sent again
        touch(right, MotionEvent.ACTION_MOVE, -0.9, 0); // a
        touch(right, MotionEvent.ACTION_UP, -0.9, 0);   // q on release
        touch(left, MotionEvent.ACTION_DOWN, 0, -0.9);  // w
        touch(left, MotionEvent.ACTION_UP, 0, -0.9);    // w, then q on release after the right's q
        // readNBytes blocks until all 13 bytes arrive or the 5-second socket timeout ends the
        // wait.
        assertEquals("wasdqdqwaqwwq", new String(car.getInputStream().readNBytes(13), StandardCharsets.US_ASCII));
    }

    @Test
    public void framesFromTheCarReachTheHandler() throws Exception {
        Socket car = connect();
        RL78Data sent = new RL78Data(RL78Data.TYPE_MOVE);
        sent.setCommand(7);
        sent.setData(new byte[]{1, 2, 3});
        byte[] frame = sent.getByteData();
        byte[] badCrc = frame.clone();
        // Incrementing the byte before the last spoils one frame, and zeroing the last byte spoils
        // the other; only the intact third frame should get through.
        badCrc[frame.length - 2]++;
        byte[] noEtx = frame.clone();
        noEtx[frame.length - 1] = 0;
        OutputStream out = car.getOutputStream();
        out.write(badCrc);
        out.write(noEtx);
        out.write(frame);
        out.flush();

        // The reader thread posts a message to the handler; the test waits until it is queued.
        waitFor(() -> activity.handler.hasMessages(BaseActivity.RESPONSE_DEVICE_COMMAND_RECIVE));
        List<RL78Data> received = new ArrayList<>();
        // The main looper is paused, so the posted messages still wait in its queue.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
             m = ReflectionHelpers.getField(m, "next")) {
            if (m.what == BaseActivity.RESPONSE_DEVICE_COMMAND_RECIVE) {
                received.add((RL78Data) m.obj);
            }
        }
        // Exactly one frame reached the handler, and it carries the sent type, command and data.
        assertEquals(1, received.size());
        assertEquals(RL78Data.TYPE_MOVE, received.get(0).getType());
        assertEquals(7, received.get(0).getCommand());
        assertEquals("[1, 2, 3]", Arrays.toString(received.get(0).getData()));
    }

    @Test
    public void pausingClosesTheSocket() throws Exception {
        Socket car = connect();
        controller.pause();
        // Pausing the activity closes the socket, so the car reads end of stream.
        assertEquals(-1, car.getInputStream().read());
    }

    @Test
    public void carClosingTheLinkClosesTheAppSide() throws Exception {
        Socket car = connect();
        // Half-closing the car's output sends end of stream to the app, which drops the link and
        // then closes its own side, so the car reads -1.
        car.shutdownOutput();
        waitFor(() -> !activity.adapter.isConnect());
        idle();
        assertEquals(-1, car.getInputStream().read());
    }
}
