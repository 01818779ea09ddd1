/*
 * Activity shown as a dialog that edits the device IP and port in the "tap_preferences" file that
 * BaseActivity reads and listens to. The fields start with the saved values, or with the defaults
 * when nothing is saved. OK checks only that the port parses as an integer, then commits both
 * values and closes. Cancel closes without saving.
 */
package com.example.c6h6.rl78racer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SettingDialog extends AppCompatActivity {
    public SharedPreferences preferences;
    public static final String TAP_PREFERENCES = "tap_preferences";
    public static final String KEY_DEVICE_IP = "key_device_ip";
    public static final String KEY_DEVICE_PORT = "key_device_port";
    public static final String KEY_CONNECT = "key_connect";

    public static final String DEFAULT_IP = "192.168.12.101";
    public static final int DEFAULT_PORT = 5000;

    private EditText editTcpIp, editPort;
    private LinearLayout connect_edit_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_dialog);

        editTcpIp = findViewById(R.id.edit_tcp_ip);
        editPort = findViewById(R.id.edit_port);

        connect_edit_layout = findViewById(R.id.connect_edit_layout);

        preferences = getSharedPreferences(TAP_PREFERENCES, Context.MODE_PRIVATE);

        if(preferences != null){
            editTcpIp.setText(preferences.getString(KEY_DEVICE_IP,DEFAULT_IP));
            editPort.setText(Integer.toString(preferences.getInt(KEY_DEVICE_PORT,DEFAULT_PORT)));
        }
    }

    public void onClickOk(View view) {
        SharedPreferences.Editor editor = preferences.edit();

        // The IP is stored exactly as typed. An empty value is caught later by the check in
        // BaseActivity.connectDevice, which shows a toast.
        editor.putString(KEY_DEVICE_IP, editTcpIp.getText().toString());
        int port;
        try {
            // Only integer parsing happens here. A port such as 70000 is saved and then rejected
            // by the 0 to 65535 check in connectDevice.
            port = Integer.parseInt(editPort.getText().toString());
        } catch (NumberFormatException e) {
            // A blank or non-numeric port commits nothing, and the dialog stays open.
            Toast.makeText(this, "접속정보가 잘못되었습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        editor.putInt(KEY_DEVICE_PORT, port);

        // commit writes synchronously, and a changed IP or port then fires BaseActivity's
        // listener, which reconnects over the socket.
        editor.commit();

        finish();
    }

    public void onClickCancle(View view) {
        finish();
    }
}
