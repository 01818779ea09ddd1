/*
 * ConnectAdapter that talks to one BluetoothDevice over an RFCOMM socket using the standard Serial
 * Port Profile UUID. run posts a progress start, opens the socket and posts progress stop and
 * connected. It then creates the buffered streams, sets isConnect and reads until read returns or
 * throws. Whatever the outcome, run ends by clearing isConnect and posting PROGRESS_STOP and
 * DEVICE_DISCONNECTED, and BaseActivity answers the second by calling disconnect. sendCommand
 * writes only while isConnect is set and isStop is false.
 */
package com.example.c6h6.rl78racer.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.example.c6h6.rl78racer.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectAdapter extends ConnectAdapter {

    private static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice device;
    private BluetoothSocket btSocket;
    public volatile boolean isConnect = false;

    private BufferedInputStream bis;
    private BufferedOutputStream bos;


    /**
     * target must be a BluetoothDevice, or the cast fails here.
     */
    public BluetoothConnectAdapter(Handler handler, Object target) {
        super(handler, target);
        device = (BluetoothDevice) target;
    }

    @Override
    public void run() {
        try {
            sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_START));

            btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
            // connect blocks until the link is up or throws IOException. On failure, control skips
            // to the catch and the finally block.
            btSocket.connect();
            sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_STOP));
            handler.sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_CONNECTED));

            bis = new BufferedInputStream(btSocket.getInputStream());
            bos = new BufferedOutputStream(btSocket.getOutputStream());
            // Set only after both streams exist, so sendCommand never writes to a null output
            // stream.
            isConnect = true;
            read(bis);
        } catch (IOException connectException) {
            connectException.printStackTrace();
        } finally {
            // Runs after a failed connect as well as after reading ends. For example, a refused
            // connect still closes the spinner and makes BaseActivity call disconnect.
            isConnect = false;
            sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_STOP));
            sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_DISCONNECTED));
        }
    }

    @Override
    public void disconnect() {
        // Closes the output stream, the input stream and then the socket. Closing a
        // BluetoothSocket aborts a blocked read, which ends run.
        super.disconnect();
        try {
            if (bos != null) {
                bos.close();
            }

            if (bis != null) {
                bis.close();
            }

            if (btSocket != null) {
                btSocket.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnect() {
        return isConnect;
    }

    @Override
    public void sendCommand(byte[] data) {
        if (isConnect() && !isStop()) {
            try {
                // 데이터 송신
                bos.write(data, 0, data.length);
                bos.flush();
                // BaseActivity's handler does not act on COMMAND_SEND.
                handler.sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_COMMAND_SEND));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



}
