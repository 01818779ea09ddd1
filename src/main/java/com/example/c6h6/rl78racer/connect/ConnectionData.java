/*
 * Holds one packet's type, command and payload and converts it to and from wire bytes. getByteData
 * builds the frame that ConnectAdapter.read parses, and createCrcCode supplies the checksum for
 * both sides, so a change to the layout or the checksum must match in both. Multi-byte integers
 * are little-endian.
 */
package com.example.c6h6.rl78racer.connect;

import java.nio.ByteBuffer;

public class ConnectionData {
    public static final int RESPONSE_SUCESS = 1;
    public static final int RESPONSE_ERROR = 2;


    public static final int STX = 2;
    public static final int ETX = 3;


    public int resultCode;
    public int command;
    public int type;
    public byte[] data;
    public short errorCode;

    public ConnectionData() {
    }

    public ConnectionData(int type) {
        this.type = type;

    }

    private void initData() {

    }

    public int getLength() {
        int length = 0;

        if (this.data != null) {
            length = this.data.length;
        }
        return length;
    }

    public static byte[] intToByteArray(int a) {
        byte[] ret = new byte[4];
        // Little-endian: 258 becomes {2, 1, 0, 0}.
        ret[0] = (byte) (a & 0xFF);
        ret[1] = (byte) ((a >> 8) & 0xFF);
        ret[2] = (byte) ((a >> 16) & 0xFF);
        ret[3] = (byte) ((a >> 24) & 0xFF);
        return ret;
    }

    public static byte[] intToByte(int a) {
        byte[] ret = new byte[1];
        ret[0] = (byte) (a & 0xFF);

        return ret;
    }

    public static byte[] charToByte(char c) {
        byte[] ret = new byte[1];
        ret[0] = (byte) (c & 0xFF);

        return ret;
    }


    public static byte[] shortToByteArray(short a) {
        byte[] ret = new byte[2];
        ret[0] = (byte) (a & 0xFF);
        ret[1] = (byte) ((a >> 8) & 0xFF);
        return ret;
    }

    public static short byteArrayToShort(byte[] b) {
        // Returns -1 for any array not exactly two bytes long; the bytes {0xFF, 0xFF} also decode
        // to -1.
        return b.length == 2 ? (short) (((b[0] & 0xff)) | ((b[1] & 0xff) << 8)) : -1;
    }

    public static int byteArraytoInt(byte[] b) {

        // Needs at least four bytes and reverses intToByteArray, so {2, 1, 0, 0} gives 258.
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8)
                | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
    }

    public int getStx() {
        return STX;
    }

    public int getEtx() {
        return ETX;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public short getErrorCode() {
        return errorCode;
    }

    public int getResultCode(){
        // A one-byte payload is sign-extended, so 0xFF yields -1; lengths other than one or two
        // keep the previous resultCode, initially 0.
        if(getLength() == 1){
            resultCode = getData()[0];
        }else if(getLength() == 2){
            resultCode = ConnectionData.byteArrayToShort(data);
        }
        return resultCode;

    }

    private byte[] createUserData() {

        return null;
    }


    public byte[] getByteData() {
        data = getData();
        int crcCode = createCrcCode();
        int length = getLength();
        // Nine framing bytes (STX, type, command, four length bytes, checksum, ETX) plus the
        // payload.
        ByteBuffer b = ByteBuffer.allocate(length + 1 + 2 + 2 + 2 + 2);      //STX,TYPE
        b.put((byte) getStx());
        b.put((byte) getType());
        b.put((byte) getCommand());
        b.put(intToByteArray(length));
        if (data != null) {
            b.put(data);
        }
        b.put((byte) crcCode);

        b.put((byte) getEtx());
        return b.array();

    }

    public int createCrcCode() {
        // Sums type, command, the low byte of the length and every payload byte, wrapping modulo
        // 256. Example: type 1, command 3, payload {0x10, 0xF0}: 1 + 3 + 2 + 16 + 240 = 262,
        // returned as 6.
        byte crcCode = 0x00;
        crcCode += (byte) getType();
        crcCode += (byte)getCommand();
        crcCode += (byte)getLength();


        byte[] bArray = getData();
        if (bArray != null) {
            for (byte b :
                    bArray) {
                crcCode += (b & 0xFF);
            }
        }


        return crcCode & 0xFF;
    }
}
