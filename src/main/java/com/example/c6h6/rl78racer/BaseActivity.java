/*
 * Base screen for driving a device through a ConnectAdapter. It keeps the current adapter, a
 * main-thread Handler that adapters post status messages to, and the "tap_preferences" file that
 * holds the device IP and port. connectDevice builds a socket adapter from the saved address.
 * connectBluetooth opens a device picker, and the picker installs its adapter here through
 * setAdapter. sendCommand writes bytes through whichever adapter is current. A change to the
 * preferences reconnects over the socket, leaving the screen drops the connection, and the handler
 * turns progress and disconnect messages into dialog and adapter calls.
 */
package com.example.c6h6.rl78racer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.example.c6h6.rl78racer.connect.BluetoothConnectAdapter;
import com.example.c6h6.rl78racer.connect.BluetoothSelectDialog;
import com.example.c6h6.rl78racer.connect.ConnectAdapter;
import com.example.c6h6.rl78racer.connect.SocketConnectAdapter;
import com.example.c6h6.rl78racer.util.UserPermission;

import java.net.InetSocketAddress;

public class BaseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {


    //시작,중지,앞,좌,우 Direction
    public static final int STOP = 0;
    /**
     * The eight directions are numbered clockwise from UP (1) to LEFT_UP (8), and 0 means the
     * stick is stopped.
     */
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_RIGHT_UP = 2;
    public static final int DIRECTION_RIGHT = 3;
    public static final int DIRECTION_RIGHT_BOTTOM = 4;
    public static final int DIRECTION_BOTTOM = 5;
    public static final int DIRECTION_LEFT_BOTTOM = 6;
    public static final int DIRECTION_LEFT = 7;
    public static final int DIRECTION_LEFT_UP = 8;

    public static final int TURN_LEFT=9;
    public static final int TURN_RIGHT=10;

    /**
     * Set to true in onResume and false in onPause, so it is true only while this screen is in the
     * foreground.
     */
    private boolean isForground;

    public ConnectAdapter adapter;
    public Handler handler;
    public SharedPreferences preferences;

    /**
     * These are Message.what codes that adapters post to the handler. They share values with the
     * direction constants but are read only from messages.
     */
    public static final int RESPONSE_PROGRESS_START = 5;
    public static final int RESPONSE_PROGRESS_STOP = 6;
    public static final int RESPONSE_DEVICE_CONNECTED = 7;
    public static final int RESPONSE_DEVICE_DISCONNECTED = 8;
    public static final int RESPONSE_DEVICE_COMMAND_SEND = 9;
    public static final int RESPONSE_DEVICE_COMMAND_RECIVE = 10;

    public ProgressDialog connectingDialog;
    /**
     * Kept so that a later message replaces the text of the same toast instead of queueing a new
     * one.
     */
    Toast toast = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //SmartSensorActivityManager에서 아래 액티비티를 관리한다.
        SmartSensorActivityManager.addActivity(this);

        //상태바 사라짐
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // SettingDialog writes to the same file name, so saving there fires
        // onSharedPreferenceChanged here while this activity is registered.
        preferences = getSharedPreferences(SettingDialog.TAP_PREFERENCES, Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);

        //보낸 명령어의 타입에 따라 핸들러가 처리
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only PROGRESS_START, PROGRESS_STOP and DEVICE_DISCONNECTED are acted on.
                // CONNECTED, COMMAND_SEND and COMMAND_RECIVE fall through and are ignored.
                switch (msg.what) {

                    case RESPONSE_PROGRESS_START:
                        connectingDialog.show();
                        break;

                    case RESPONSE_PROGRESS_STOP:
                        connectingDialog.cancel();
                        break;

                    case RESPONSE_DEVICE_DISCONNECTED:
                        // Adapters post this when a connection ends, often after they already report
                        // it closed, so the adapter is closed here whatever isConnect says.
                        if (adapter != null) {
                            adapter.disconnect();
                        }
                        break;
                }
            }
        };
        //커넥션 처리 프로그래스
        connectingDialog = getProgressDialog(getString(R.string.str_connecting), ProgressDialog.STYLE_SPINNER);
    }

    protected void init() {
    }

    @Override
    protected void onPause() {
        isForground = false;
        // Leaving the foreground closes a live connection, and coming back does not reopen it, so
        // the user must connect again.
        breakConnection();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed activity no longer reconnects on
        // preference edits.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        isForground = true;
        super.onResume();
    }

    public BaseActivity getInstance() {
        return BaseActivity.this;
    }

    public boolean isForground() {
        return isForground;
    }

    public Handler getHandler() {
        return this.handler;
    }
//토스트 메시지
    public void showToastMessage(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        } else {
            // The first call creates the toast. Later calls only change its text, and the gravity
            // below is set again each time.
            toast.setText(message);
        }

        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }
//프로그래스 다이얼로그 메소드
    public ProgressDialog getProgressDialog(String message, int progress_style) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(progress_style);
        progressDialog.setMessage(message);
        // The click listener does nothing more, so the button only closes the dialog, as an
        // AlertDialog button does by default.
        progressDialog.setButton(getString(R.string.str_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                return;
            }
        });
        return progressDialog;
    }

    public void mOnClick(View view) {
    }
//블루투스 커넥션 끊길때마다 쓰이는 메소드
    public void breakConnection() {
        // Unlike the DISCONNECTED case in the handler, this closes the adapter only while it
        // reports a live connection.
        if (adapter != null && adapter.isConnect()) {
            adapter.disconnect();
        }
    }
//와이파이 커넥션
    public void connectDevice() {
        // If nothing has been saved yet, DEFAULT_IP and DEFAULT_PORT are used.
        String ip = preferences.getString(SettingDialog.KEY_DEVICE_IP, SettingDialog.DEFAULT_IP);
        int port = preferences.getInt(SettingDialog.KEY_DEVICE_PORT, SettingDialog.DEFAULT_PORT);

        // Whatever getInstance returns is closed first if it is connected. If the address check
        // below fails, that instance stays as the adapter.
        adapter = SocketConnectAdapter.getInstance();
        if (adapter != null && adapter.isConnect()) {
            adapter.disconnect();
        }

        // An empty IP or a port outside 0-65535 stops here with a toast.
        if (ip == null || ip.equals("") || port < 0 || port > 65535) {
            showToastMessage("접속정보가 잘못되었습니다.");
        } else {
            // Both location permissions are requested before the socket adapter is built and
            // started.
            UserPermission.GetPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            UserPermission.GetPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            adapter = new SocketConnectAdapter(this.getHandler(), new InetSocketAddress(ip, port));
            adapter.start();
        }
    }
//블루투스 커넥션
    public void connectBluetooth() {
        adapter = BluetoothConnectAdapter.getInstance();
        // This works as a toggle. If the Bluetooth adapter is connected, the call only disconnects
        // it and shows no picker. Otherwise it opens the picker.
        if (adapter != null && adapter.isConnect()) {
            adapter.disconnect();
        } else {
            UserPermission.GetPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            UserPermission.GetPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // The dialog gets this activity so that, after the user picks a device, it can start a
            // BluetoothConnectAdapter on this handler and hand it in through setAdapter.
            BluetoothSelectDialog dlg = new BluetoothSelectDialog(getInstance());
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.show();
        }
    }
//명령을 보내는 메소드
    public void sendCommand(byte[] code) {
        if (isForground()) {
        }
        // A command sent with no connected adapter is dropped, and the user sees a "not connected"
        // toast instead.
        if (adapter != null && adapter.isConnect()) {
            adapter.sendCommand(code);
        } else {
            showToastMessage(getString(R.string.str_devicenotconnected));
        }
    }

    public void setAdapter(ConnectAdapter adapter) {
        // Called by BluetoothSelectDialog after it starts a Bluetooth adapter, so later
        // sendCommand calls go over Bluetooth.
        this.adapter = adapter;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Any key change reconnects over the socket with the saved IP and port, whichever
        // connection was in use before.
        connectDevice();
    }
}
