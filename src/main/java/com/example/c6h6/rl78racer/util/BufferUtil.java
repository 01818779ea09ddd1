/*
 * Concatenates two byte arrays into a new one, b1 first then b2; neither may be null.
 */
package com.example.c6h6.rl78racer.util;

public class BufferUtil {

    public static byte[] merge(byte[] b1, byte[] b2) {
        byte[] tmp = new byte[b1.length + b2.length];


        for (int i = 0; i < b1.length; i++) {
            tmp[i] = b1[i];
        }
        for (int i = 0; i < b2.length; i++) {
            tmp[i + b1.length] = b2[i];
        }
        return tmp;

    }
}
