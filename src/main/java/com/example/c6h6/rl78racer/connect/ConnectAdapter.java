/*
 * Reads framed packets from a byte stream on its own thread and posts each valid one to an Android
 * Handler as an RL78Data message. A subclass supplies the stream, runs the thread and calls read,
 * which loops until the peer closes or a stop is requested; sendCommand is the write side. A frame
 * is STX, type, command, a four-byte little-endian length, the payload, a checksum byte and ETX,
 * the same layout ConnectionData.getByteData writes.
 */
package com.example.c6h6.rl78racer.connect;

import android.os.Handler;
import android.os.Message;

import com.example.c6h6.rl78racer.BaseActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ConnectAdapter extends Thread{
    protected Handler handler;
    /**
     * Each constructor overwrites this, so getInstance returns the most recently created adapter.
     */
    private static ConnectAdapter instance;
    /**
     * Set only by interrupt and polled by both read loops, so a stop takes effect between frames
     * or payload chunks.
     */
    private boolean isStop = false;

    public ConnectAdapter(Handler handler, Object target) {
        this.handler = handler;
        instance = this;
    }


    public void disconnect(){
        this.interrupt();
    }


    /**
     * Does nothing here; SocketConnectAdapter overrides it to write to its socket.
     */
    public void sendCommand(byte[] b){
    }


    protected void sendMessage(Message m) {
        handler.sendMessage(m);
    }



    public static ConnectAdapter getInstance() {
        return instance;
    }


    public boolean isConnect(){
        return false;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }



    protected void read(BufferedInputStream bis) throws IOException {

        while(!isStop){
            int readPos = 0;
            byte[] data = null;
            int stx = -1;
            int etx = -1;
            int length = -1;
            int crcCode = -1;
            int type = -1;
            int command = -1;

            stx = bis.read();
            if(stx == -1){
                // end of stream: the peer closed the connection
                break;
            }
            // Any byte other than STX is discarded, so the reader resynchronises on the next frame
            // start after noise or a partial frame.
            if(stx != RL78Data.STX){
                continue;
            }else{

                type = bis.read();
                command = bis.read();
                ByteArrayOutputStream dataBufffer;
                byte[] sizeByte = new byte[4];
                // readFully blocks until all four length bytes arrive and throws EOFException, an
                // IOException, if the stream ends first.
                new DataInputStream(bis).readFully(sizeByte);
                length = ConnectionData.byteArraytoInt(sizeByte);
                // A zero or negative length leaves data null and goes straight to the checksum and
                // ETX bytes.
                if(length > 0){
                    try {
                        dataBufffer = new ByteArrayOutputStream();
                        readPos = length;
                        while((readPos > 0) && !isStop){
                            int avalibal = bis.available();

                            // Takes only what available() reports, so a chunk may be empty and the
                            // 10 ms sleep then polls again. Example: length 100 with 60 bytes
                            // buffered reads 60 and leaves readPos at 40.
                            int needRead = readPos < avalibal ? readPos : avalibal;
                            byte[] tmp = new byte[needRead];
                            bis.read(tmp, 0, tmp.length);
                            dataBufffer.write(tmp, 0, tmp.length);
                            readPos -= needRead;
                            try {
                                sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }



                        data = dataBufffer.toByteArray();


                    }catch (OutOfMemoryError e){
                        // The payload is dropped but the frame is still checked; with null data
                        // the recomputed checksum omits both payload and length.
                        data = null;
                    }

                }
                crcCode = bis.read();
                etx = bis.read();

                // A frame without a trailing ETX, or with a checksum mismatch, is dropped without
                // notice.
                if(etx == RL78Data.ETX) {
                    RL78Data d = new RL78Data(type);
                    d.setCommand(command);
                    d.setData(data);

                    int crcCheck = d.createCrcCode();

                    if(crcCode == crcCheck){
                        Message m = Message.obtain(handler,BaseActivity.RESPONSE_DEVICE_COMMAND_RECIVE,d);
                        handler.sendMessage(m);
                    }

                }


            }


        }


    }

    @Override
    public void interrupt() {
        // isStop is set first so the loops end at their next check; the thread interrupt only
        // breaks the 10 ms sleep, not a blocked stream read.
        isStop = true;
        super.interrupt();
    }

    public boolean isStop() {
        return isStop;
    }
}
