/*
 * Turns the movement of two on-screen joysticks into one-letter drive commands that are sent
 * through BaseActivity.sendCommand. RIGHT, BOTTOM, LEFT and UP map to 'w', 'a', 's' and 'd'. Power
 * below 20 and the release of either stick both map to 'q'. Both sticks share currentCommand and
 * oldCommand. The left stick sends on every callback, while the right stick and the release path
 * send only when the letter differs from the last one sent. The Bluetooth and settings buttons
 * route to the base connect method and to the settings screen.
 */
package com.example.c6h6.rl78racer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.c6h6.rl78racer.connect.RL78Data;
import com.example.c6h6.rl78racer.widget.JoystickView;

public class ControlActivity extends BaseActivity implements JoystickView.OnJoystickMoveListener {

    private JoystickView joystickViewLeft;
    private JoystickView joystickViewRight;

    private int curruntAngle = 0;
    private int curruntPower = 0;
    private int curruntDirection = 0;

    /**
     * These hold the last command chosen and the last one sent.
     * The starting values differ, so the first command always goes out.
     */
    private char currentCommand='e';
    private char oldCommand='z';

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        init();
    }

    @Override
    public void init() {
        joystickViewLeft = findViewById(R.id.joystickViewLeft);
        joystickViewRight = findViewById(R.id.joystickViewRight);

        joystickViewLeft.setTouchLock(true);
        joystickViewRight.setTouchLock(true);
        // Both sticks report to this one listener and are told apart by view id, so each one
        // overwrites the same command fields.
        joystickViewLeft.setOnJoystickMoveListener(this, JoystickView.DEFAULT_LOOP_INTERVAL);
        joystickViewRight.setOnJoystickMoveListener(this, JoystickView.DEFAULT_LOOP_INTERVAL);
    }

    @Override
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_bluetooth:
                connectBluetooth();
                break;
            case R.id.btn_setting:
                startActivity(new Intent(this, SettingDialog.class));
                break;
        }
    }
   //조이스틱을 움직일 때 화살표 방향에 따라서 알파벳이 보내진다.
    @Override
    public void onValueChanged(View view, int angle, int power, int direction) {
        RL78Data sendData = new RL78Data(RL78Data.TYPE_MOVE);
        switch (view.getId()) {

            // The left stick sends on every callback, even when the command repeats, and records
            // what it sent so that a release after it still sends 'q'.
            case R.id.joystickViewLeft:

                // Diagonals (2, 4, 6, 8) and STOP match no branch and leave currentCommand as it
                // was. For example, after 'w', a RIGHT_UP callback at power 50 sends 'w' again.
                if(direction==BaseActivity.DIRECTION_RIGHT)
                {
                    currentCommand='w';
                }
                else if(direction==BaseActivity.DIRECTION_BOTTOM)
                {
                    currentCommand='a';
                }
                else if(direction==BaseActivity.DIRECTION_LEFT)
                {
                    currentCommand='s';
                }
                else if(direction==BaseActivity.DIRECTION_UP)
                {
                    currentCommand='d';
                }


                // Low power overrides the direction. For example, RIGHT at power 15 gives 'q', not
                // 'w'.
                if(power<20)
                {
                    currentCommand='q';
                }

                 sendCommand(RL78Data.charToByte(currentCommand));
                oldCommand=currentCommand;
                break;

            case R.id.joystickViewRight:
                if(direction==BaseActivity.DIRECTION_RIGHT)
                {
                    currentCommand='w';
                }
                else if(direction==BaseActivity.DIRECTION_BOTTOM)
                {
                    currentCommand='a';
                }
                else if(direction==BaseActivity.DIRECTION_LEFT)
                {
                    currentCommand='s';
                }
                else if(direction==BaseActivity.DIRECTION_UP)
                {
                    currentCommand='d';
                }


                if(power<20)
                {
                    currentCommand='q';
                }

                // Because oldCommand is shared, if the left stick last sent 'w', pushing the right
                // stick RIGHT sends nothing. Holding RIGHT on the right stick sends 'w' only once.
                if(currentCommand!=oldCommand) {
                     sendCommand(RL78Data.charToByte(currentCommand));
                    oldCommand=currentCommand;
                }
                break;

        }
    }

 //터치 해서 누르고 있을 때
    @Override
    public void onPointValueChanged(View view, int x, int y, int power) {
    }

    @Override
    public void onValueUp(View view, int angle, int power, int direction) {

        switch (view.getId()) {
            case R.id.joystickViewLeft:

                currentCommand='q';
                break;

            case R.id.joystickViewRight:

                currentCommand='q';
                break;

        }
        // Releasing either stick sends 'q' once. If the last command sent was already 'q', nothing
        // is sent.
        if(currentCommand!=oldCommand) {
                sendCommand(RL78Data.charToByte(currentCommand));
                oldCommand=currentCommand;
          }
        }

    @Override
    public void onPointUp(View view, int x, int y, int power) {
    }
    @Override
    public void onValueDown(View view, int angle, int power, int direction) {
    }
    @Override
    public void onPointDown(View view, int x, int y, int power) {
    }
    @Override
    public void onTurn(int direction) {

    }
}
