/*
 * Runs the adapter over TCP: run connects with a 5-second timeout, posts progress and connection
 * messages, then blocks in the inherited read until the stream ends or a stop is requested.
 * sendCommand writes on the caller's thread through the same socket. disconnect closes the streams
 * and socket, which makes a pending read throw and so ends run.
 */
package com.example.c6h6.rl78racer.connect;

import android.os.Handler;
import android.os.Message;

import com.example.c6h6.rl78racer.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnectAdapter extends ConnectAdapter {
    private InetSocketAddress inetAddress;
    private Socket socket;
    private BufferedInputStream bis;
    private BufferedOutputStream bos;
    /**
     * Separate from ConnectAdapter's instance; the constructor sets both, but disconnect clears
     * only this one.
     */
    public static SocketConnectAdapter instance;
    /**
     * volatile so a value written by run is seen by callers on other threads.
     */
    private volatile boolean isConnect = false;

    public SocketConnectAdapter(Handler handler, InetSocketAddress inetAddress) {
        super(handler, inetAddress);
        this.inetAddress = inetAddress;
        instance = this;
    }

    @Override
    public void run() {
        socket = new Socket();

        try {
            sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_START));
            socket.connect(inetAddress, 5000);
            sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_STOP));

            if (socket != null) {
                sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_CONNECTED));
                bis = new BufferedInputStream(socket.getInputStream());
                bos = new BufferedOutputStream(socket.getOutputStream());
                isConnect = true;
                read(bis);

                // Posted only when read returns normally; if read throws, as after disconnect
                // closes the socket, the catch block runs instead.
                sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_DISCONNECTED));
                isConnect = false;
            }

        } catch (IOException e) {
            isConnect = false;
            e.printStackTrace();
            disconnect();
            // Sent again because connect may have failed before the earlier stop message was
            // posted.
            sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_PROGRESS_STOP));

        }

    }

    public void sendCommand(byte[] b) {
        // Until the connection is set up bos is null and the command is silently dropped; write
        // failures are only printed.
        if (bos != null) {
            try {
                bos.write(b, 0, b.length);
                bos.flush();
                sendMessage(Message.obtain(handler, BaseActivity.RESPONSE_DEVICE_COMMAND_SEND));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public void disconnect() {
        super.disconnect();
        try {
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (socket != null) {
                socket.close();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        instance = null;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public static SocketConnectAdapter getInstance() {
        return instance;
    }

}
